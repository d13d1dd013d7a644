/*
 * Writes a page resource dictionary made of /Font entries named TT<n>, /XObject entries named
 * Im<n>, and a /ProcSet array chosen by the bits of procSet. For each ObjectEntry, the name number
 * comes from its generation field and the referenced object id comes from its offset field; for
 * example, generation 2 and offset 15 give /TT2 15 0 R.
 */
package com.galmerio.pdf.writer;

import com.galmerio.pdf.common.PdfConstants.ProcSet;
import com.galmerio.pdf.common.ScratchFile;
import com.galmerio.pdf.model.ObjectEntry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;

public class ResourceDictionary extends PdfObject {

  BitSet procSet;
  private ArrayList<ObjectEntry> fonts = new ArrayList<ObjectEntry>();
  private ArrayList<ObjectEntry> xObjects = new ArrayList<ObjectEntry>();

  @Override
  public void writeContent() {
    try {
      this.writeObjectHeader();
      String dataStr = "";
      if((fonts != null) && !fonts.isEmpty()) {
        dataStr += String.format("/%s", "Font");
        dataStr += "<<";
        for(ObjectEntry font : fonts) {
          dataStr += String.format("/%s%d %d %s", "TT", font.generation, font.offset, "0 R");
        }
        dataStr += ">>";
      }
      if((xObjects != null) && !xObjects.isEmpty()) {
        dataStr += String.format("/%s", "XObject");
        dataStr += "<<";
        for(ObjectEntry image : xObjects) {
          dataStr += String.format("/%s%d %d %s", "Im", image.generation, image.offset, "0 R");
        }
        dataStr += ">>";
      }
      dataStr += String.format("/%s%s", "ProcSet", "[");
      ProcSet[] procSets = ProcSet.values();
      // Only bits 0 to 4 are checked, and bit i selects the i-th constant of ProcSet.values().
      // procSet is not created in this class, so it must be assigned before writeContent runs.
      for(int i = 0; i < 5; i++) {
        if(procSet.get(i)) {
          dataStr += String.format("/%s", procSets[i].getPdfName());
        }
      }
      dataStr += "]";
      this.writeRaw(dataStr.getBytes());
      this.writeEndObject();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  protected ResourceDictionary(ScratchFile output) {
    super(output);
  }
}
