/*
 * Decodes a compressed object stream and indexes where each embedded object starts, so a caller
 * can copy out one object's bytes by its number. The constructor runs the stream's filters and
 * reads N and First from the stream dictionary. It then parses the header's number/offset pairs
 * into an insertion-ordered map and closes it with a sentinel entry. An object's length is the gap
 * between its start and the next entry's start in that order, and getObjectBytes copies that slice
 * of the decoded data.
 */
package com.galmerio.pdf;

import java.util.Iterator;
import java.util.LinkedHashMap;

class ObjectStreamIndex extends PdfStream
{
    /**
     * Object number to absolute start in streamData, kept in header order because lengths are
     * measured to the next entry; a repeated object number keeps its first position but takes the
     * later offset.
     */
    private LinkedHashMap<Integer, Integer> offsets;
    private int firstOffset;
    private int position;
    private int objectCount;
    private byte[] streamData;

    ObjectStreamIndex(PdfParser parser, int id, byte[] data)
    {
        super(parser, id, data);
        position = 0;
        offsets = new LinkedHashMap<Integer, Integer>();
        streamData = null;
        try
        {
            // If decoding throws or yields no bytes the map stays empty, so every later lookup
            // gives -1 or null.
            streamData = applyFilters(this.data);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return;
        }
        if (streamData == null || streamData.length == 0)
        {
            return;
        }

        String dictionary = new String(parser.extractDictionary(data));
        objectCount = parser.lookupInt(dictionary, "N");
        firstOffset = parser.lookupInt(dictionary, "First");

        // Header holds "objectNumber offset" pairs separated by white space
        int i = 0;
        for (int currObject = 0; currObject < objectCount; currObject++)
        {
            int plast = i;
            while (plast < streamData.length && streamData[plast] > ' ')
                plast++;
            // A pair with no following white space is dropped, so the header must end with a separator.
            if (plast >= streamData.length)
                break;
            int object = PdfParser.readDecimal(i, plast, streamData);
            i = plast + 1;
            plast = i;
            while (plast < streamData.length && streamData[plast] > ' ')
                plast++;
            if (plast >= streamData.length)
                break;
            int offset = PdfParser.readDecimal(i, plast, streamData);
            i = plast + 1;
            // Header offsets count from First, so with First 40 an offset of 15 becomes 55.
            offsets.put(object, (offset + firstOffset));
        }
        // Key -1 marks the end of the decoded data and closes the last object's range, e.g. a last
        // start of 300 in 420 bytes gives length 120.
        offsets.put(-1, streamData.length);
    }

    public int getObjectLength (int objectNumber)
    {
        if (!offsets.containsKey(objectNumber))
            return -1;
        for (Iterator<Integer> iterator = offsets.keySet().iterator(); iterator.hasNext();)
        {
            if (iterator.next().intValue() != objectNumber)
                continue;
            // Only the final entry has no successor, so asking for the sentinel key -1 itself
            // returns -1.
            if (!iterator.hasNext())
                return -1;
            int offset = offsets.get(objectNumber).intValue();
            int nextOffset = offsets.get(iterator.next()).intValue();
            return nextOffset - offset;
        }
        return -1;
    }
    
    public byte[] getObjectBytes(int objectNumber)
    {
      int length = getObjectLength(objectNumber);
      byte[] data = null;
      if (length > 0 && this.streamData != null)
      {
        int start = this.offsets.get(Integer.valueOf(objectNumber)).intValue();
        // Rejects a range that would run outside the decoded bytes instead of letting arraycopy
        // throw.
        if (start < 0 || start > this.streamData.length - length)
          return null;
        data = new byte[length];
        System.arraycopy(this.streamData, start, data, 0, length);
      }
      return data;
    }
}
