package de.obrario.quickhmi.consoleruntimemanager;

import de.obrario.quickhmi.servercommons.ConsolePrompt;

import java.io.Console;

public abstract class ConsoleIO {
    private static Console console;
    
    static {
        // System.console() is null when there is no interactive terminal, for example when input
        // is redirected. It is read once, at class load.
        console= System.console();
    }
    
    
    public static String readPassword(String prompt) {
        char[] cpw=null;
        if (console!= null) {
            cpw= console.readPassword(prompt);            
        } else {
            // Without a console the password is read as a plain line, so the typed characters are
            // echoed. The line comes from the prompts' reader, which keeps the lines read ahead.
            String line= ConsolePrompt.promptLine(prompt);
            if (line!= null) {
                cpw= line.toCharArray();
            }
        }
        // Null at the end of input.
        return (cpw== null) ? null : new String(cpw);
    }

    public static void printLine(String text) {
        System.out.println(text);
    }
}
