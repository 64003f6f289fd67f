/*
 * Labels the signing side as Client or Server; nothing else is held.
 */
package com.melteno.engage.te.model.type

/**
 * Which side a signature stands for; its name is appended to the signed trace id.
 */
enum class SignatureType {
    Client,
    Server
}
