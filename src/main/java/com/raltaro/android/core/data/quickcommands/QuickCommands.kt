/*
 * Supplies the built-in command set and a factory for new user commands.
 */
package com.raltaro.android.core.data.quickcommands

import java.util.UUID

/**
 * Each id uses a builtin. prefix followed by letters, dots and hyphens, so all of them pass the id
 * rule. Only the cd entry uses INSERT, and its command ends in a space.
 */
val defaultQuickCommands = listOf(
    QuickCommand("builtin.ls", "ls", "ls", QuickCommandBehavior.EXECUTE),
    QuickCommand("builtin.cd", "cd…", "cd ", QuickCommandBehavior.INSERT),
    QuickCommand("builtin.pwd", "pwd", "pwd", QuickCommandBehavior.EXECUTE),
    QuickCommand("builtin.git-status", "git status", "git status", QuickCommandBehavior.EXECUTE),
    QuickCommand("builtin.clear", "clear", "clear", QuickCommandBehavior.EXECUTE),
    QuickCommand("builtin.claude", "claude", "claude", QuickCommandBehavior.EXECUTE),
    QuickCommand("builtin.codex", "codex", "codex", QuickCommandBehavior.EXECUTE),
)

/**
 * The id is a lowercase random UUID of 36 hex digits and hyphens, so it passes the id rule. The
 * title and command are not checked here.
 */
fun newQuickCommand(
    title: String,
    command: String,
    behavior: QuickCommandBehavior = QuickCommandBehavior.EXECUTE,
): QuickCommand = QuickCommand(
    id = UUID.randomUUID().toString().lowercase(),
    title = title,
    command = command,
    behavior = behavior,
)
