/*
 * Runs UnitTester.main with standard error captured and checks its printed report: three fixed OK
 * lines, and each "Should say:" line followed by exactly the text it announces. System.err is
 * restored in finally even if main throws.
 */
package com.raltelin.dmud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class UnitTesterTest
{
    @Test
    public void everyCheckPrintsWhatItShouldSay()
    {
        // UnitTester binds port 8887, which no other test uses.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream psErr = System.err;
        System.setErr(new PrintStream(baos, true));
        try
        {
            UnitTester.main(new String[0]);
        }
        finally
        {
            System.setErr(psErr);
        }

        // Splitting on an optional carriage return handles both kinds of line ending.
        List<String> lines = Arrays.asList(baos.toString().split("\\r?\\n"));
        assertTrue(lines.contains("OK Queueing worked"));
        assertTrue(lines.contains("OK Queue threw exception when empty."));
        assertTrue(lines.contains("OK Peeking working"));
        int iChecks = 0;
        for (int i = 0; i < lines.size(); i++)
        {
            String sLine = lines.get(i);
            if (sLine.startsWith("Should say:"))
            {
                // A "Should say:" line at the very end would make get(i + 1) throw, which fails
                // the test.
                assertEquals(sLine.substring("Should say:".length()).trim(), lines.get(i + 1));
                iChecks++;
            }
        }
        // Exactly six announced checks are expected.
        assertEquals(6, iChecks);
    }
}
