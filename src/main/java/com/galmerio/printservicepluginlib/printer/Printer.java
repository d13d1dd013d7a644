/*
 * Describes a discovered device by model, address and serial number, and owns the
 * DeviceCapabilities object that stores probe results for it, creating it on first use.
 */
package com.galmerio.printservicepluginlib.printer;

import com.galmerio.pdf.common.JobSettings;

import java.io.Serializable;
import java.util.ArrayList;

public class Printer implements Serializable
{
  private String model;
  private String ip;
  private String serialNumber;
  private boolean color;

  private DeviceCapabilities capabilities;
  private JobSettings listener;

  private boolean duplexSupported = false;
  private boolean scanEnabled = false;
  private boolean staplerSupported = false;
  private boolean sortSupported = false;
  boolean refreshed = false;
  private ArrayList<Integer> capabilityCodes = new ArrayList<Integer>();

  public Printer()
  {
    // The no-argument form builds a blank printer: empty model, address and serial, scanning
    // flagged on and color off.
    this("", "", "", true, false);
    System.out.println("NEW printer DUMMY" + this);
  }

  public Printer(String model, String ip, String serialNumber, boolean canScan, boolean hasColor)
  {
    System.out.println("NEW printer Model = "+model+" IP = "+ip+" CanScan = "+canScan+" Color = "+hasColor);
    this.model = model;
    this.ip = ip;
    this.serialNumber = serialNumber;
    this.scanEnabled = canScan;
    this.color = hasColor;
  }

  public String getModel()
  {
    return model;
  }

  public void setListener(JobSettings listener)
  {
    this.listener = listener;
  }

  public String getIp()
  {
    return ip;
  }

  public String getSerialNumber()
  {
    return serialNumber;
  }

  public boolean getColor()
  {
    return color;
  }

  public boolean getScanEnabled()
  {
    return scanEnabled;
  }

  @Override
  public boolean equals(Object object){
    boolean sameSame = false;
    if (object != null && object instanceof Printer){
      sameSame = (this.ip != null &&
                  this.model != null &&
                  this.serialNumber != null &&
                  this.ip.equals(((Printer) object).getIp()) &&
                  this.model.equals(((Printer) object).getModel()) &&
                  this.serialNumber.equals(((Printer) object).getSerialNumber()));
    }
    if (object == null )
      return false;
    if (this == object)
      return true;

    return sameSame;
  }

  public boolean isBlank()
  {
    // Blank when the model or the address is null, or when both are empty; an empty model with a
    // set address is not blank.
    return model == null || ip == null || (model.equals("") && ip.equals(""));
  }

  /**
   * Both getters create the capabilities object on first use and afterwards return that same
   * instance.
   */
  public DeviceCapabilities getCapabilities()
  {
    if (capabilities == null)
    {
      capabilities = new DeviceCapabilities();
    }
    return capabilities;
  }

  public DeviceCapabilities getDeviceCapabilities()
  {
    if (capabilities == null)
    {
      capabilities = new DeviceCapabilities();
    }
    return capabilities;
  }

}
