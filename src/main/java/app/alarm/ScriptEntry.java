/*
 * Holds a script URL, its downloaded body, and its parameter names.
 */
package app.alarm;

import java.util.ArrayList;

public class ScriptEntry {
    public String script;
    public String compiledScript;
    public ArrayList<String> params = new ArrayList<String>();
}
