/*
 * Registers an /autoemc command whose only action, rescan, starts a new debug log session and runs
 * EMCAutoFiller.scan, reporting the start and the finish to the sender.
 */
package com.cyvelor.autoemc;

import java.util.Collections;
import java.util.List;

import net.minecraft.command.CommandBase;
import net.minecraft.command.CommandException;
import net.minecraft.command.ICommandSender;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.text.TextComponentString;

public class CommandAutoEMC extends CommandBase
{
    @Override
    public String func_71517_b()
    {
        return "autoemc";
    }

    @Override
    public String func_71518_a(ICommandSender sender)
    {
        return "/autoemc rescan";
    }

    @Override
    public int func_82362_a()
    {
        return 2;
    }

    @Override
    public void func_184881_a(MinecraftServer server, ICommandSender sender, String[] args) throws CommandException
    {
        // Only a single argument equal to rescan, in any letter case, triggers a scan; every other
        // input gets the usage text.
        if (args.length == 1 && "rescan".equalsIgnoreCase(args[0]))
        {
            // The session starts before scanning, so anything the scan writes to the debug log
            // lands in a freshly rotated file.
            AutoEMCFileLogger.startSession("Manual /autoemc rescan requested");
            sender.func_145747_a(new TextComponentString("[AutoEMC] Manual rescan started."));
            EMCAutoFiller.scan(true, "manual /autoemc rescan");
            // Sent only after scan has returned.
            sender.func_145747_a(new TextComponentString("[AutoEMC] Rescan finished. Restart the server/client so ProjectE loads the generated EMC."));
            return;
        }
        sender.func_145747_a(new TextComponentString("Usage: /autoemc rescan"));
    }

    @Override
    public List<String> func_71514_a()
    {
        // No alternative names.
        return Collections.emptyList();
    }
}
