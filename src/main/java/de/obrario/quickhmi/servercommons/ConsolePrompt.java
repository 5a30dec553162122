package de.obrario.quickhmi.servercommons;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStreamReader;

public abstract class ConsolePrompt {
    private static Console console;
    // One reader for all prompts, so that the lines it reads ahead stay for the next prompt.
    private static BufferedReader reader= new BufferedReader(new InputStreamReader(System.in));
    
    static { 
        console= System.console();
    }
    
    /**
     * Options are numbered from 1. Only input from 1 to possibleValues.length is accepted. When
     * index is true, the zero-based position comes back as text, so input 2 returns "1". Otherwise
     * the value itself is returned.
     */
    public static String selectOption(String promptText, boolean index, String... possibleValues) {
        if (promptText!= null) {
            System.out.println(promptText);
        }
        int number= 1;
        for (String value : possibleValues) {
            System.out.println(number+": "+value);
            number++;
        }
        int selectedIndex= 0;
        while(true){
            ConsolePrompt.newLine();
            try {
                String input= ConsolePrompt.promptLine("Option: ");
                // No option can follow the end of input.
                if (input == null) {
                    System.exit(0);
                }
                
                selectedIndex= Integer.parseInt(input);
                
                if ((selectedIndex<= 0) || (selectedIndex>possibleValues.length)) {
                    System.out.println("Invalid option.");
                    continue;
                }
                
                if (index) {
                    return ""+(selectedIndex-1);
                }
                
                return possibleValues[selectedIndex-1];
                
            }catch(Exception e) {
                System.out.println("Non-numeric input.");
            }
        }
    }
    
    public static boolean confirm(String question) {
        System.out.println(question+" (Y/N)");
        // Only "y" or "n", in either case, ends the loop, and the end of input declines. Other
        // answers are read again without repeating the question.
        while(true) {
            String answer= readLine();
            
            if (answer == null) {
                return false;
            }
            
            if (answer.equalsIgnoreCase("y")) {
                return true;
            }
            
            if (answer.equalsIgnoreCase("n")) {
                return false;
            }
        }
    }
    
    /**
     * Returns null at end of input or when reading fails. Without a console the prompt is printed
     * first.
     */
    public static String promptLine(String prompt) {
        String inputLine=null;
        if (console!= null) {
            inputLine= console.readLine(prompt);            
        } else {
            System.out.print(prompt);
            try {
                inputLine= reader.readLine();
            } catch (IOException e){
            }
        }
        return inputLine;
    }
    
    public static String readLine() {
        String inputLine= null;
        if (console!= null) {
            inputLine= console.readLine();
        } else {
            try {
                inputLine= reader.readLine();
            } catch (IOException e){
            }
        }
        return inputLine;
    }
    
    /**
     * On a terminal, "\r" returns to the start of the line, so the next print overwrites it.
     */
    public static void returnCarriage() {
        System.out.print("\r");
    }
    
    public static void printText(String text) {
        System.out.print(text);
    }
    
    public static void printLine(String text) {
        System.out.println(text);
    }

    /**
     * Output is always exactly paddedSize characters wide: longer text is cut to its first
     * paddedSize characters, shorter text is filled with spaces. For example, "abc" with size 20
     * prints as "abc" followed by 17 spaces.
     */
    public static void printPadded(String text, int paddedSize) {
        while(text.length()>paddedSize) {
            String partial= text.substring(0, paddedSize);
            System.out.print(partial);
            return;
        }
        while(text.length()<paddedSize) {
            text+=" ";
        }
        System.out.print(text);
    }

    public static void newLine() {
        System.out.println("");
    }
    
    public static void printBlankLines(int count) {
        for (int i= 0; i<count; i++) {
            newLine();
        }
    }

}
