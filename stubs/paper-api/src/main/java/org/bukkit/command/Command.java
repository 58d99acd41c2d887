// Stand-in for Paper's API (stubs/paper-api), from the plug-in's calls.
package org.bukkit.command;

public abstract class Command {}
