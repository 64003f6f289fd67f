/*
 * Decides whether an integer app version satisfies a textual rule such as ">=2 && <5 || =7".
 * matches chooses OR, AND or single-condition evaluation based on which separator the trimmed rule
 * contains. Every path ends in matchesSingleCondition, and any parse failure yields false.
 */
package com.melteno.data.taichi.datastore.model

import android.util.Log

object VersionRuleMatcher {
    private const val TAG = "VersionRuleMatcher"
    
    /**
     * 检查版本规则是否匹配当前版本
     * @param currentVersion 当前应用版本
     * @param versionRule 版本规则字符串
     * @return 如果规则匹配返回true，否则返回false
     */
    fun matches(currentVersion: Int, versionRule: String?): Boolean {
        // 如果没有版本规则，则匹配所有版本
        if (versionRule.isNullOrBlank()) {
            return true
        }
        
        // A non-numeric target makes toInt throw in any helper, and the exception is caught here,
        // so a rule like ">=abc" matches no version.
        return try {
            // 解析版本规则
            val trimmedRule = versionRule.trim()
            // Checking "||" first gives && higher precedence, because matchesOrCondition also
            // splits each OR group on &&.
            when {
                // 处理 "||" 或者 "&&" 的情况
                trimmedRule.contains("||") -> matchesOrCondition(currentVersion, trimmedRule)
                trimmedRule.contains("&&") -> matchesAndCondition(currentVersion, trimmedRule)
                else -> matchesSingleCondition(currentVersion, trimmedRule)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing version rule: $versionRule", e)
            false // 解析错误时默认不匹配
        }
    }
    
    /**
     * 处理 || 条件（或逻辑）
     */
    private fun matchesOrCondition(currentVersion: Int, rule: String): Boolean {
        val conditions = rule.split("||").map { it.trim() }
        // With version 2 and ">=2 && <5 || =7", the first group holds since 2>=2 and 2<5, so any
        // returns true without testing "=7".
        return conditions.any { condition ->
            val andConditions = condition.split("&&").map { it.trim() }
            // 一个|| 的group中，如果所有 && 都满足，则这一组为true
            andConditions.all { matchesSingleCondition(currentVersion, it) }
        }
    }
    
    /**
     * 处理 && 条件（与逻辑）
     */
    private fun matchesAndCondition(currentVersion: Int, rule: String): Boolean {
        val conditions = rule.split("&&").map { it.trim() }
        return conditions.all { matchesSingleCondition(currentVersion, it) }
    }
    
    /**
     * 处理单个版本条件
     * 支持的操作符：=, ==, >, >=, <, <=
     */
    private fun matchesSingleCondition(currentVersion: Int, condition: String): Boolean {
        // Stripping spaces lets "> = 3" parse as ">=3". An empty piece, such as one left by a
        // trailing "&&", reaches the else branch and gives false.
        val cleanCondition = condition.replace(" ", "")
        
        // Two-character operators are tested before their one-character prefixes; otherwise ">=3"
        // would take the ">" branch and toInt would throw on "=3".
        return when {
            // >= 操作符
            cleanCondition.startsWith(">=") -> {
                val targetVersion = cleanCondition.substring(2).toInt()
                currentVersion >= targetVersion
            }
            // <= 操作符
            cleanCondition.startsWith("<=") -> {
                val targetVersion = cleanCondition.substring(2).toInt()
                currentVersion <= targetVersion
            }
            // > 操作符
            cleanCondition.startsWith(">") -> {
                val targetVersion = cleanCondition.substring(1).toInt()
                currentVersion > targetVersion
            }
            // < 操作符
            cleanCondition.startsWith("<") -> {
                val targetVersion = cleanCondition.substring(1).toInt()
                currentVersion < targetVersion
            }
            // = 或 == 操作符
            cleanCondition.startsWith("=") || cleanCondition.startsWith("==") -> {
                val targetVersion = if (cleanCondition.startsWith("==")) {
                    cleanCondition.substring(2).toInt()
                } else {
                    cleanCondition.substring(1).toInt()
                }
                currentVersion == targetVersion
            }
            else -> {
                Log.w(TAG, "Unknown version rule format: $condition")
                false
            }
        }
    }
}
