/*
 * Holds one paper source's display name with parallel media-type labels and codes; the setters
 * store the given list and array themselves, not copies.
 */
package com.galmerio.printservicepluginlib.printer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MediaOption implements Serializable
{
  private List<String> labels;
  private int[] codes;
  private int selectedIndex;
  private String name;

  /**
   * Starts with no labels, 64 zero codes and selectedIndex -1, which nothing here changes.
   */
  public MediaOption()
  {
    this.labels = new ArrayList<String>();
    this.codes = new int[64];
    this.selectedIndex = -1;
  }

  public List<String> getLabels()
  {
    return labels;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public void setLabels(List<String> labels)
  {
    this.labels = labels;
  }

  public void setCodes(int[] codes)
  {
    this.codes = codes;
  }

  public String getName()
  {
    return name;
  }

  public int[] getCodes()
  {
    return codes;
  }
}
