/*
 * Probes a network printer over SNMP to learn its location, its stapling and punching support, its
 * paper sources and the media types each source accepts. fetchLocation runs one query on the
 * calling thread. loadCapabilities stores the printer and starts CapsTask, whose background run
 * checks staple, punch, paper sources and media types in that order, filling the flags and the
 * shared mediaOptions list, then hands 0 or -1 to the listener on the main thread. Each path holds
 * a Wi-Fi multicast lock from before its first query until its end.
 */
package com.galmerio.printservicepluginlib.printer;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.MulticastLock;
import android.os.AsyncTask;
import android.util.Log;

import com.galmerio.snmp.SnmpDiscovery;
import com.galmerio.snmp.SnmpVarBind;
import com.galmerio.printservicepluginlib.R;
import com.galmerio.printservicepluginlib.devicelist.TempFileManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DeviceCapabilities
  implements Serializable
{
  /**
   * OID prefixes for the queries below; the probe loops append a dot and a numeric suffix to the
   * ones they use, while locationOid is queried as it stands.
   */
  public String locationOid = ".1.3.6.1.2.1.1.6.0";
  public String inputLevelOid = ".1.3.6.1.2.1.43.11.1.1.5.1.3";
  public String vendorStatusOid = ".1.3.6.1.4.1.1347.42.2.1.1.1.2.1.1";
  public String punchOid = ".1.3.6.1.4.1.1347.43.9.1.1.11.1";
  public String stapleOid = ".1.3.6.1.4.1.1347.43.9.1.1.8.1";
  public String deviceStatusOid = ".1.3.6.1.2.1.25.3.6.1.4.5";  
  public String paperSourceNameOid = ".1.3.6.1.2.1.43.8.2.1.18.1";
  public String paperSourceStatusOid = ".1.3.6.1.2.1.43.8.1.1.5.1";
  public String customMediaNameOid = ".1.3.6.1.4.1.1347.43.21.1.1.2.1";
  public String capacityOid = ".1.3.6.1.4.1.1347.43.8.1.1.10.1";
  public String mediaTypeIndexOid = ".1.3.6.1.4.1.1347.43.8.1.1.13.1";

  /**
   * Both availability flags start true, so a staple or punch stage that throws before reaching a
   * verdict sets its checked flag but leaves its availability flag true.
   */
  private boolean punchAvailable = true;
  private boolean stapleAvailable = true;
  private boolean punchChecked = false;
  private boolean stapleChecked = false;
  private boolean capsLoaded = true;
  private boolean countsLoaded = true;
  /**
   * Holds the text from the last fetchLocation that finished without an exception, including an
   * empty string when no binding came back; a failure leaves it unchanged.
   */
  private String lastResponse = "";

  /**
   * CapsTask clears, fills and sorts this list in place, and getMediaOptions hands out the list
   * itself, so callers see the same object the task changes.
   */
  private List<MediaOption> mediaOptions = new ArrayList<MediaOption>();
  List<String> mediaTypeNames = new ArrayList<String>();

  /**
   * Matches names case-insensitively and is used to keep one option per name.
   */
  private boolean hasMediaOption(String name)
  {
    for (MediaOption option : mediaOptions)
    {
      if (option.getName().equalsIgnoreCase(name))
      {
        return true;
      }
    }
    return false;
  }

  ResultListener listener = null;
  public interface ResultListener
  {
    void onResult(int result);
  }

  public String getLastResponse()
  {
    return lastResponse;
  }

  /**
   * Returns the location text, an empty string when the query gives no binding, or null for a null
   * or blank printer, a null context or any exception.
   */
  public String fetchLocation(Printer printer, Context context)
  {
    if (printer == null || printer.isBlank() || context == null) return null;

    String ip = printer.getIp();
    WifiManager wm = (WifiManager) (context.getSystemService(Context.WIFI_SERVICE));
    MulticastLock mlock = wm.createMulticastLock("mylockthereturn");
    // With reference counting each acquire needs exactly one release; the success path and the
    // exception path each release once.
    mlock.setReferenceCounted(true);
    mlock.acquire();

    SnmpDiscovery snmpDisc = new SnmpDiscovery(wm);

    String szName = "";
    try
    {
      String szOID;
      szOID = locationOid;
      SnmpVarBind bind = snmpDisc.queryHost(ip, szOID, "public", 500);
      if (bind != null)
      {
        szName = bind.asString();
      }
      lastResponse = szName;
      mlock.release();
      return szName;

    } catch (Exception e)
    {
      e.printStackTrace();
      mlock.release();
    }
    return null;
  }

  /**
   * Returns without starting a task when the printer is blank or the context is null, so the
   * listener is then never called; the task reads the printer's address from m_printer when it
   * starts running.
   */
  public void loadCapabilities(Printer printer, Context context, ResultListener listener)
  {
    if (printer.isBlank() || context == null) return;

    m_printer = printer;

    new CapsTask(context, listener).execute();
  }

  private Printer m_printer;

  public List<MediaOption> getMediaOptions()
  {
    return mediaOptions;
  }

  /**
   * Runs runProbe on an AsyncTask worker thread and reports its status from onPostExecute; it
   * writes straight into the enclosing object's flags and lists.
   */
  public class CapsTask extends AsyncTask<Void, Void, Integer>
  {
    Context context;
    ResultListener listener = null;

    CapsTask(Context context, ResultListener resultListener)
    {
      super();
      this.context = context;
      this.listener = resultListener;
    }

    /**
     * Runs on the main thread; with a null listener the status is dropped.
     */
    protected void deliverResult(Integer result)
    {
      super.onPostExecute(result);
      if (listener != null)
        listener.onResult(result);
    }

    /**
     * index is the hex parse cursor at call time. The first value arrives as 0 and keeps the
     * default; each later value arrives with the cursor already past its first digit, so the
     * second value arrives as 2 and queries suffix 2/2+1 = 2, and the third arrives as 4 and
     * queries suffix 3. A null binding also keeps the default.
     */
    private String queryCustomMediaName(String ip, SnmpDiscovery snmpDisc, String szDefault, int index) throws Exception
    {
      if (index < 2) return szDefault;
      String szOID = customMediaNameOid + "." + Integer.toString(index / 2 + 1);
      System.out.println("szOID = " + szOID);
      SnmpVarBind templateBind = snmpDisc.queryHost(ip, szOID, "public", 500);
      if (templateBind != null)
        return templateBind.asString();
      return szDefault;
    }

    /**
     * Runs the four stages in a fixed order and returns 0, or -1 if any stage threw; a failing
     * stage ends only itself, so the later stages still run.
     */
    protected Integer runProbe(Void... params)
    {
      String ip = m_printer.getIp();

      WifiManager wm = (WifiManager) (context.getSystemService(Context.WIFI_SERVICE));
      MulticastLock mlock = wm.createMulticastLock("mylockthereturn");
      mlock.setReferenceCounted(true);
      mlock.acquire();

      // This single SnmpDiscovery serves every stage.
      SnmpDiscovery snmpDisc = new SnmpDiscovery(wm);

      // 0 when every step succeeded, -1 once any step failed
      int status = 0;
      int index = 1;
      int result = 0;
      // Walks suffixes 1 to 31 until one reads 3. index is raised before the test, so the loop
      // stops after suffix 31, when index reaches 32. A null binding keeps the previous result,
      // and staple counts as available only if the value the loop stops on is 3.
      while (true)
      {
        try
        {
          String szOID = stapleOid + "." + Integer.toString(index);
          SnmpVarBind bind = snmpDisc.queryHost(ip, szOID, "public", 500);
          if (bind != null)
            result = bind.asInt();
          index ++;
          if (result == 3 || index >= 0x20)
          {
            stapleChecked = true;
            if (result == 3)
            {
              stapleAvailable = true;
              Log.d("DevCaps", "Staple OK");
            }
            else
            {
              stapleAvailable = false;
              Log.d("DevCaps", "Staple NOT available");
            }
            break;
          }
        }
        catch (Exception e)
        {
          stapleChecked = true;
          Log.e("DevCaps", "STAPLE failed");
          e.printStackTrace();
          status = -1;
          break;
        }
      }

      index = 1;
      result = 0;
      // Same walk over suffixes 1 to 31, but it stops at the first nonzero value and sets punch
      // available only when that value is 1; a first nonzero value of 2, for example, marks punch
      // not available.
      while (true)
      {
        try
        {
          String szOID = punchOid + "." + Integer.toString(index);
          SnmpVarBind bind = snmpDisc.queryHost(ip, szOID, "public", 500);
          if (bind != null)
            result = bind.asInt();
          index ++;
          if (result != 0 || index >= 0x20)
          {
            punchChecked = true;
            if (result == 1)
            {
              punchAvailable = true;
              Log.d("DevCaps", "Punch OK");
            }
            else
            {
              punchAvailable = false;
              Log.d("DevCaps", "Punch NOT available");
            }
            break;
          }
        }
        catch (Exception e)
        {
          punchChecked = true;
          Log.e("DevCaps", "PUNCH failed");
          e.printStackTrace();
          status = -1;
          break;
        }
      }

      // The paper source index (OID suffix) each option was read at; Auto, at 0, is never queried.
      List<Integer> sourceIndexes = new ArrayList<Integer>();
      // Rebuilds mediaOptions: Auto first, then one option per available paper source, with each
      // option's source suffix stored in sourceIndexes at the same list position.
      try
      {
        String szName = "";
        int idx = 1;

        mediaOptions.clear();

        if (mediaOptions.isEmpty())
        {
          // These 24 codes are exactly the values the media-type switch below can label, because
          // 15 and 18 are skipped before it.
          int codes[] = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 16, 17,
            21, 22, 23, 24, 25, 26, 27, 28,
          };
          mediaTypeNames = Arrays.asList(context.getResources().getStringArray(R.array.media_type_options));
          MediaOption defoption = new MediaOption();
          defoption.setName(context.getString(R.string.auto));
          // Auto gets its own copy of the resource labels; if the first source's media types
          // parse, both labels and codes are replaced.
          defoption.setLabels(new ArrayList<String>(mediaTypeNames));
          defoption.setCodes(codes);
          mediaOptions.add(defoption);
          sourceIndexes.add(0);
        }
        while (true)
        {
          // idx is post-incremented here, so idx - 1 below is the suffix just read.
          String szOID = paperSourceNameOid + "." + Integer.toString(idx ++);
          SnmpVarBind bind = snmpDisc.queryHost(ip, szOID, "public", 500);
          szName = "";
          if (bind != null)
          {
            szName = bind.asString();
            if (szName != null && !szName.isEmpty())
            {
              szOID = paperSourceStatusOid + "." + Integer.toString(idx - 1);
              bind = snmpDisc.queryHost(ip, szOID, "public", 500);
              // Only a source whose status reads 0 becomes an option.
              if (bind != null && bind.asInt() == 0 /*available*/)
              {
                // This checks the raw source name; the mapped tray name is checked again before
                // the option is added.
                if (!hasMediaOption(szName))
                {
                  String mpTrayName;
                  MediaOption option = new MediaOption();
                  mpTrayName = context.getString(R.string.mp_tray);
                  // The first of " 1" to " 7" found in the name picks a cassette label, and a name
                  // with none of them becomes the multipurpose tray; "Tray 2" maps to casette2,
                  // and a name holding both " 1" and " 2" maps to casette1.
                  if (szName.contains(" 1"))
                    mpTrayName = context.getString(R.string.casette1);
                  else if (szName.contains(" 2"))
                    mpTrayName = context.getString(R.string.casette2);
                  else if (szName.contains(" 3"))
                    mpTrayName = context.getString(R.string.casette3);
                  else if (szName.contains(" 4"))
                    mpTrayName = context.getString(R.string.casette4);
                  else if (szName.contains(" 5"))
                    mpTrayName = context.getString(R.string.casette5);
                  else if (szName.contains(" 6"))
                    mpTrayName = context.getString(R.string.casette6);
                  else if (szName.contains(" 7"))
                    mpTrayName = context.getString(R.string.casette7);
                  option.setName(mpTrayName);
                  System.out.println("IP = " + ip + " Paper source: " + szName);
                  // New options have no labels and 64 zeroed codes until the media-type stage
                  // fills them. A second source with the same option name is left out.
                  if (!hasMediaOption(mpTrayName))
                  {
                    sourceIndexes.add(idx - 1);
                    mediaOptions.add(option);
                  }
                }
              }
            }
          }
          // Ends the stage at the first suffix whose name is missing or empty; a null binding
          // counts, since it leaves szName empty. The logging calls getCapabilities, which creates
          // a capabilities object on the printer if it has none.
          if (szName == null || szName.isEmpty())
          {
            Log.d("Devcaps", "Printer = " + m_printer);
            Log.d("Devcaps", "DEVCAPS m_printer = " + m_printer.getCapabilities());
            Log.d("Devcaps", "Paper sources SIZE m_printer = " + m_printer.getCapabilities().getMediaOptions().size());
            break;
          }
        }
      }
      catch (Exception e)
      {
        Log.e("DevCaps", "PAPER SOURCE failed");
        e.printStackTrace();
        // On failure the list becomes a fixed set of Auto, multipurpose tray and cassette 1, each
        // with its own array of the default codes, and sourceIndexes is reset to 0, 1, 2, so the
        // media-type stage queries suffixes 1 and 2 for the last two.
        mediaOptions.clear();
        if (mediaOptions.isEmpty())
        {
          mediaTypeNames = Arrays.asList(context.getResources()
                                         .getStringArray(R.array.media_type_options));

          MediaOption defaultOption = new MediaOption();
          defaultOption.setName(context.getString(R.string.auto));
          defaultOption.setLabels(new ArrayList<String>(mediaTypeNames));
          defaultOption.setCodes(new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 16, 17,
                                           21, 22, 23, 24, 25, 26, 27, 28,
          });
          mediaOptions.add(defaultOption);

          MediaOption mpTray = new MediaOption();
          mpTray.setName(context.getString(R.string.mp_tray));
          mpTray.setLabels(new ArrayList<String>(mediaTypeNames));
          mpTray.setCodes(new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 16, 17,
                                    21, 22, 23, 24, 25, 26, 27, 28,
          });
          mediaOptions.add(mpTray);

          MediaOption drawer1 = new MediaOption();
          drawer1.setName(context.getString(R.string.casette1));
          drawer1.setLabels(new ArrayList<String>(mediaTypeNames));
          drawer1.setCodes(new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 16, 17,
                                     21, 22, 23, 24, 25, 26, 27, 28,
          });
          mediaOptions.add(drawer1);
          sourceIndexes = new ArrayList<Integer>(Arrays.asList(0, 1, 2));
        }
        status = -1;
      }

      // These defaults are overwritten only while option 1 is processed, so later options reuse
      // the names fetched for it.
      String customName1 = context.getString(R.string.custom1);
      String customName2 = context.getString(R.string.custom2);
      String customName3 = context.getString(R.string.custom3);
      String customName4 = context.getString(R.string.custom4);
      String customName5 = context.getString(R.string.custom5);
      String customName6 = context.getString(R.string.custom6);
      String customName7 = context.getString(R.string.custom7);
      String customName8 = context.getString(R.string.custom8);
      // Starting at 1 means Auto, at position 0, is not queried; it is filled from the first
      // source instead.
      int labelIdx =1;
      while (true)
      {
        try
        {
          // Post-increment: mediaOptions[N], labelIdx - 1 == N below, is filled from the suffix its
          // paper source was read at; index 0 (Auto) is never queried.
          String szOID = mediaTypeIndexOid + "." + Integer.toString(sourceIndexes.get(labelIdx ++));
          System.out.println("IP = " + ip + " szOID: " + szOID);

          SnmpVarBind bind = snmpDisc.queryHost(ip, szOID, "public", 500);
          if (bind != null)
          {
            String szName = bind.asString();
            if (szName != null && !szName.isEmpty())
            {
              // The value is run through hexDigest, and the codes are parsed from the hex text it
              // returns.
              String szNameHex = TempFileManager.hexDigest(szName);
              System.out.println("IP = " + ip + " HEX MediaTypeIndex: " + szNameHex);

              int code;
              int value;
              // For each value the switch handles, the code goes to codes[valIdx] and the label to
              // labels[valIdx + 1], because Auto takes label 0; accepted values the switch lacks
              // get a code but no label.
              ArrayList<String> labels = new ArrayList<String>();
              labels.add(context.getString(R.string.auto));

              System.out.print("IP = " + ip + " MediaTypeIndex: ");

              code = 0;
              int valIdx = 0;
              // first value is a single decimal digit, the following ones are two hex digits each
              while (code < szNameHex.length())
              {
                // The cursor moves 1 past the first digit and 2 past each later pair, one step
                // here and one at the loop's end; "1020C" yields 1, then 0x02 = 2, then 0x0C = 12.
                if (code != 0)
                {
                  value = Integer.parseInt(szNameHex.substring(code, code + 2), 16);
                  ++code;
                }
                else
                  value = Integer.parseInt(String.valueOf(szNameHex.charAt(0)));
                // A zero ends the list; 15 and 18 are skipped without writing a code or label, so
                // valIdx counts only accepted values.
                if (value == 0)
                  break;
                else if (value != 18 && value != 15)
                {
                  System.out.print(value + " ");
                  // Options built from paper sources start with 64 zeros, so slots past the
                  // written values stay 0; the fallback options keep their default codes after the
                  // written prefix.
                  mediaOptions.get(labelIdx - 1).getCodes()[valIdx++]  = value;
                  switch (value)
                  {
                  case 1:
                    labels.add(context.getString(R.string.plain));
                    break;
                  case 2:
                    labels.add(context.getString(R.string.transparency));
                    break;
                  case 3:
                    labels.add(context.getString(R.string.preprinted));
                    break;
                  case 4:
                    labels.add(context.getString(R.string.labels));
                    break;
                  case 5:
                    labels.add(context.getString(R.string.bond));
                    break;
                  case 6:
                    labels.add(context.getString(R.string.recycled));
                    break;
                  case 7:
                    labels.add(context.getString(R.string.vellum));
                    break;
                  case 8:
                    labels.add(context.getString(R.string.rough));
                    break;
                  case 9:
                    labels.add(context.getString(R.string.letterhead));
                    break;
                  case 10:
                    labels.add(context.getString(R.string.color_media));
                    break;
                  case 11:
                    labels.add(context.getString(R.string.prepunched));
                    break;
                  case 12:
                    labels.add(context.getString(R.string.envelope));
                    break;
                  case 13:
                    labels.add(context.getString(R.string.cardstock));
                    break;
                  case 14:
                    labels.add(context.getString(R.string.coated));
                    break;
                  case 15:
                    labels.add(context.getString(R.string.coated));
                    break;
                  case 16:
                    labels.add(context.getString(R.string.thick));
                    break;
                  case 17:
                    labels.add(context.getString(R.string.high_quality));
                    break;
                  case 21:
                    // Only the first source, at position 1, fetches custom names from the device,
                    // passing the parse cursor as the position.
                    if (labelIdx - 1 == 1)
                      customName1 = queryCustomMediaName(ip, snmpDisc, customName1, code);
                    labels.add(customName1);
                    break;
                  case 22:
                    if (labelIdx - 1 == 1)
                      customName2 = queryCustomMediaName(ip, snmpDisc, customName2, code);
                    labels.add(customName2);
                    break;
                  case 23:
                    if (labelIdx - 1 == 1)
                      customName3 = queryCustomMediaName(ip, snmpDisc, customName3, code);
                    labels.add(customName3);
                    break;
                  case 24:
                    if (labelIdx - 1 == 1)
                      customName4 = queryCustomMediaName(ip, snmpDisc, customName4, code);
                    labels.add(customName4);
                    break;
                  case 25:
                    if (labelIdx - 1 == 1)
                      customName5 = queryCustomMediaName(ip, snmpDisc, customName5, code);
                    labels.add(customName5);
                    break;
                  case 26:
                    if (labelIdx - 1 == 1)
                      customName6 = queryCustomMediaName(ip, snmpDisc, customName6, code);
                    labels.add(customName6);
                    break;
                  case 27:
                    if (labelIdx - 1 == 1)
                      customName7 = queryCustomMediaName(ip, snmpDisc, customName7, code);
                    labels.add(customName7);
                    break;
                  case 28:
                    if (labelIdx - 1 == 1)
                      customName8 = queryCustomMediaName(ip, snmpDisc, customName8, code);
                    labels.add(customName8);
                    break;
                  }
                }
                code++;
              }
              mediaOptions.get(labelIdx - 1).setLabels(labels);
              // Auto takes the labels and codes of the first source, so both show the same list.
              if (labelIdx - 1 == 1)
              {
                mediaOptions.get(0).setLabels(labels);
                // Auto receives the same array object, not a copy, so later writes through either
                // option show in both.
                mediaOptions.get(0).setCodes(mediaOptions.get(1).getCodes());
              }
            }
          }
          // Sorting waits until every option is processed, because mediaOptions.get(labelIdx - 1)
          // relies on the list still being in the order sourceIndexes has.
          if (labelIdx >= mediaOptions.size())
          {
            // custom ordering that favours the "Auto" entry; other names compare alphabetically
            Collections.sort(mediaOptions, new Comparator()
            {
              @Override
              public int compare(Object lhs, Object rhs)
              {
                return compareOptions((MediaOption)lhs, (MediaOption)rhs);
              }

              // Returns 1 whenever rhs is Auto, and -1 when rhs is the multipurpose tray and lhs
              // is not Auto; otherwise it compares names case-sensitively.
              public int compareOptions(MediaOption lhs, MediaOption rhs)
              {
                if (rhs.getName().equalsIgnoreCase(context.getString(R.string.auto)))
                  return 1;
                if (rhs.getName().equalsIgnoreCase(context.getString(R.string.mp_tray)) &&
                    !lhs.getName().equalsIgnoreCase(context.getString(R.string.auto)))
                  return -1;
                return lhs.getName().compareTo(rhs.getName());
              }
            });
            break;
          }
        } catch (Exception e)
        {
          // When Auto is the only option, sourceIndexes.get(1) throws and the stage ends here,
          // leaving the list unsorted with status -1.
          Log.e("DevCaps", "MEDIA TYPE INDEX failed");
          e.printStackTrace();
          status = -1;
          break;
        }
      }

      // This single release matches the acquire at the start of runProbe.
      mlock.release();
      return status;
    }

    /**
     * Runs on the AsyncTask worker thread, so the probe never blocks the main thread.
     */
    @Override
    protected Integer doInBackground(Void... params)
    {
      return runProbe(params);
    }

    @Override
    protected void onPostExecute(Integer result)
    {
      deliverResult(result);
    }
  };
}
