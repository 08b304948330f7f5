/*
 * Gathers every line that the device shell output delivers, in arrival order, so the whole output
 * can be read as one array afterwards.
 */
package org.ixvanix.profiler.codecoverage;

import java.util.ArrayList;
import java.util.List;

import org.ixvanix.sdblib.receiver.MultiLineReceiver;

class CommonReceiver extends MultiLineReceiver {
    private List<String> output = null;
    
    /**
     * Returns null if processNewLines was never called; otherwise it returns a new array holding
     * the lines received so far.
     */
    public String[] getOutput() {
        if (output == null)
            return null;
        
        String[] result = new String[output.size()];
        output.toArray(result);
        return result;
    }

    @Override
    public void processNewLines(String[] lines) {
        if (output == null) {
            output = new ArrayList<String>();
        }
        for (String line : lines) {
            output.add(line);
        }
    }
}
