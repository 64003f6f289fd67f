package com.melteno.googlead.common.listener

/** A host-supplied crypto handler; the ad code only stores it. */
interface DGAdCryptoHandler
