package com.nordanix;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/** Records what reaches the Unity stand-in's UnitySendMessage, which prints each message. */
public class UnityMessages {
    private final ByteArrayOutputStream captured = new ByteArrayOutputStream();
    /**
     * Kept so that close can restore it, and so every captured byte is still echoed to the
     * console.
     */
    private final PrintStream original = System.out;

    public UnityMessages() {
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                captured.write(b);
                original.write(b);
            }
        }, true));
    }

    /** Each message as "object method message". */
    public List<String> all() {
        List<String> messages = new ArrayList<>();
        // Lines are split on newline only; stripping the prefix leaves the object, method and
        // message.
        for (String line : captured.toString().split("\n")) {
            if (line.startsWith("UnitySendMessage ")) {
                messages.add(line.substring("UnitySendMessage ".length()));
            }
        }
        return messages;
    }

    public void close() {
        System.setOut(original);
    }
}
