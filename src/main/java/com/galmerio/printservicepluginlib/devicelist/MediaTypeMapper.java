/*
 * Maps media-type settings between positions in the media_type_options string array, indices with
 * a gap in them, and short codes. getMediaTypes and indexOf number the array entries through
 * remapCode, so the 18th entry onward sits at 21 and up, and buildTables fills two inverse tables
 * over that same numbering. Both tables stay null until setResources or buildTables runs, and each
 * call replaces them with new tables.
 */
package com.galmerio.printservicepluginlib.devicelist;

import android.content.Context;
import android.content.res.Resources;
import android.util.ArrayMap;

import com.galmerio.printservicepluginlib.R;

import java.util.Hashtable;
import java.util.Map;

public class MediaTypeMapper {
    private static Resources resources;
    private static int count = 28;

    public static Map<Short, Integer> indexByCode;
    public static Map<Integer, Short> codeByIndex;

    // index 17 continues at 21; 18 to 20 are not used
    private static int remapCode(int code) {
        if (17 == code) {
            return 21;
        }
        return code;
    }

    /**
     * Returns the number of the first media type whose text equals input, or -1 when none does.
     * The counter i steps through 0 to 16 and then 21 onward, the numbers getMediaTypes gives its
     * keys, so a match at the 18th value visited returns 21, not 17.
     */
    public static int indexOf(Context context, String input) {
        Map<Integer, String> map = getMediaTypes(context);
        int i = 0;
        for (String mediaType : map.values()) {
            i = remapCode(i);
            if (mediaType.contentEquals(input)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * Reads the string array again on each call and keys each entry by its position passed through
     * remapCode: entries 0 to 16 keep their position, the 18th gets 21, the 19th 22, and so on, so
     * keys 17 to 20 are absent.
     */
    public static Map<Integer, String> getMediaTypes(Context context) {
        Map<Integer, String> map = new ArrayMap<Integer, String>();
        int index = 0;
        for (String mediaType : context.getResources().getStringArray(R.array.media_type_options)) {
            index = remapCode(index);
            map.put(index, mediaType);
            index++;
        }
        return map;
    }

    public static void buildTables() {

        indexByCode = new Hashtable<Short, Integer>();
        codeByIndex = new Hashtable<Integer, Short>();

        // i runs up to count, but case 17 moves i itself, so the loop visits 0 to 17 and then 22
        // to 28.
        for (int i = 0; i <= count; i++) {
            int code = 284;
            switch (i) {
                case 0:
                    code = 284;
                    break;
                case 1:
                    code = 1;
                    break;
                case 2:
                    code = 2;
                    break;
                case 3:
                    code = 277;
                    break;
                case 4:
                    code = 276;
                    break;
                case 5:
                    code = 257;
                    break;
                case 6:
                    code = 258;
                    break;
                case 7:
                    code = 259;
                    break;
                case 8:
                    code = 260;
                    break;
                case 9:
                    code = 261;
                    break;
                case 10:
                    code = 262;
                    break;
                case 11:
                    code = 263;
                    break;
                case 12:
                    code = 264;
                    break;
                case 13:
                    code = 265;
                    break;
                case 14:
                    code = 286;
                    break;
                case 15:
                    code = 288;
                    break;
                case 16:
                    code = 289;
                    break;
                case 17:
                    // Changing the loop variable here turns this pass into index 21 and falls
                    // through to case 21's code; the loop's i++ then gives 22, so 18 to 20 never
                    // get an entry.
                    i = remapCode(i);
                case 21:
                    code = 266;
                    break;
                case 22:
                    code = 267;
                    break;
                case 23:
                    code = 268;
                    break;
                case 24:
                    code = 269;
                    break;
                case 25:
                    code = 270;
                    break;
                case 26:
                    code = 271;
                    break;
                case 27:
                    code = 272;
                    break;
                case 28:
                    code = 273;
                    break;
                default:
                    break;
            }
            // Codes are stored as short. Both tables end with 25 entries, indices 0 to 16 and 21
            // to 28, each paired with a distinct code, so the two tables are exact inverses.
            indexByCode.put((short) code, i);
            codeByIndex.put(i, (short) code);
        }
    }

    /**
     * Keeps the resources in a static field and rebuilds both tables.
     */
    public static void setResources(Resources resources) {
        MediaTypeMapper.resources = resources;
        buildTables();
    }
}
