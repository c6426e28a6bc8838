/*
 * Shortens place labels and addresses for compact display. Single words are cut to 11 characters,
 * and whole strings are cut to a length budget.
 */
package hamburg.appbase.layover.geocoding;

public class AddressFormatter {




    /**
     * Each space overwrites shortName, so the split at the last space wins. "Main Station Hamburg"
     * gives the label "Main Station" and the address " Hamburg", which keeps its leading space.
     * With no space, the first word is returned, and an empty string stays empty.
     */
    public static String formatAddress(String fullAddress){
        String shortName = "";
        for (int i=0;  fullAddress.length() > i; i++)
        {
            //space
            if(fullAddress.charAt(i) == ' ')
            {
                String label = fullAddress.substring(0, i);
                String address = fullAddress.substring(i, fullAddress.length());
                shortName = combineLabel(label, address);
            }
        }
        if(shortName.equals(""))
        {
            shortName = firstWordOf(fullAddress);
        }


        return shortName;

    }

    public static String combineLabel(String label, String address)
    {
        String shortLabel = firstWordOf(label);
        String shortAddress = shortenWord(address);
        int maxChars = 18;
        // The lengths of the shortened parts are compared, but the full address is appended. For
        // example, "Main" (4) plus " Hamburg" (8) is 12, which is within 18.
        if(shortLabel.length() + shortAddress.length() > maxChars)
        {
            return shortLabel + " " + address.substring(0, 4);
        }
        else{
            return shortLabel + " " + address;
        }
    }

    public static String truncate(String string)
    {
        int max = 25;
        String result = string;
        if(string.length() > max)
        {
            // A string over 25 characters keeps its first 20 and gains "...", giving 23 in all.
            result = string.substring(0, max - 5) + "...";
        }
        return result;
    }

    private static String firstWordOf(String setence)
    {
        String word = "";
        for(int i = 0;  setence.length() > i; i++)
        {
            if(setence.charAt(i) == ' ')
            {
                word = setence.substring(0, i);
                break;
            }
        }
        if(word.equals(""))
        {
            word = setence;
        }
        int max = 11;
        // A first word over 11 characters becomes its first 11 characters plus ".", so
        // "Internationale" gives "Internation.".
        if(word.length() > max)
        {
            return setence.substring(0, max) + ".";
        }
        return word;
    }

    private static String shortenWord(String word)
    {
        String res = "";
        for(int i = 0;  word.length() > i; i++)
        {
            if(word.charAt(i) == ' ')
            {
                res = word.substring(0, i);
                break;
            }
        }
        if(res.equals(""))
        {
            res = word;
        }
        int max = 11;
        if(res.length() > max)
        {
            return word.substring(0, max) + ".";
        }
        return res;
    }
}
