// Stand-in for the platform's resource manager: gives the text itself, with no translation.
package kd.bos.dataentity.resource;

public class ResManager {

    /**
     * The text, formatted with args when they are given; with none, a "%s" stays for the caller.
     */
    public static String loadKDString(String text, String resId, String system, Object... args) {
        return args.length > 0 ? String.format(text, args) : text;
    }
}
