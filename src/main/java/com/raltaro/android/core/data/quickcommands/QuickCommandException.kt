/*
 * Defines one singleton exception for each catalog rule. Each carries a fixed message that
 * restates the limit checked in QuickCommandCatalog, such as 1-24 characters for a title or at
 * most 100 commands.
 */
package com.raltaro.android.core.data.quickcommands

sealed class QuickCommandException(message: String) : Exception(message) {
    data object UnsupportedSchema : QuickCommandException("常用命令文件版本不受支持")
    data object InvalidTitle : QuickCommandException("命令名称必须为 1-24 个字符")
    data object InvalidCommand : QuickCommandException("命令内容必须为 1-240 个字符且不能包含换行")
    data object InvalidId : QuickCommandException("命令 ID 必须为 1-80 个安全字符")
    data object DuplicateId : QuickCommandException("常用命令中存在重复 ID")
    data object TooManyCommands : QuickCommandException("常用命令不能超过 100 条")
    data object FileTooLarge : QuickCommandException("常用命令文件不能超过 1 MiB")
    data object InvalidFile : QuickCommandException("常用命令文件格式无效")
}
