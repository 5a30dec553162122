package de.obrario.quickhmi.consoleruntimemanager;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStreamReader;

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
            // echoed.
            System.out.print(prompt);
            BufferedReader reader= new BufferedReader(new InputStreamReader(System.in));
            try {
                String line= reader.readLine();
                cpw= line.toCharArray();
            } catch (IOException e){
            }
        }
        return new String(cpw);
    }

    public static void printLine(String text) {
        System.out.println(text);
    }
}
