package com.melteno.common.model.extension

/**
 * Cartesian product: every list picks one element, in list order. [[1,2],[3]] gives [[1,3],[2,3]];
 * an empty inner list gives no combinations.
 */
fun <T> List<List<T>>.combinations(): List<List<T>> =
    fold(listOf(emptyList())) { acc, values -> acc.flatMap { prefix -> values.map { prefix + it } } }
