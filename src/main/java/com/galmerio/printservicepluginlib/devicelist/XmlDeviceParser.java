/*
 * Reads a supported-device XML stream with the Android pull parser and returns the model keys for
 * one brand, either all of them or only those whose model is flagged as scanner, colour or A3.
 * Each method walks the events in order and ignores tags until the first Model start tag. It
 * collects the semicolon-separated keys from the brand's element and stops at the end of the first
 * SupportedDevice element. The four methods share no state, and each builds its own parser and
 * result list.
 */
package com.galmerio.printservicepluginlib.devicelist;

import android.util.Log;
import android.util.Xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.xmlpull.v1.XmlPullParser;

public class XmlDeviceParser
{
    /**
     * Returns every key listed under the brand's tag, in document order, including duplicates. For
     * brand 3, a model whose OLIVETTI element reads "X1;X2" adds X1 and then X2.
     */
    public List<String> parsePrinters( InputStream in, int brand )
    {
        List<String> list = null;
        XmlPullParser parser = Xml.newPullParser();

        try {
            // A null encoding lets the parser detect the encoding from the document itself.
            parser.setInput( in, null );
            int eventType = parser.getEventType();
            String name = null;
            // stays null until the first Model element, then holds the last tag text read
            String text = null;
            boolean done = false;
            String tagName = "";

            // Brands 1, 2 and 3 select a brand tag. Any other value falls back to GALMERIO.
            switch ( brand ) {
            case 1:
                tagName = "GALMERIO";
                break;
            case 2:
                tagName = "TA_UTAX";
                break;
            case 3:
                tagName = "OLIVETTI";
                break;
            default:
                tagName = "GALMERIO";
                break;
            }

            // Stopping on done means anything after the first closing SupportedDevice tag is never
            // read.
            while ( eventType != XmlPullParser.END_DOCUMENT && !done ) {
                switch ( eventType ) {
                case XmlPullParser.START_DOCUMENT:
                    // Right after setInput the parser reports START_DOCUMENT, so the list is
                    // created before any tag is handled and the method never returns null without
                    // throwing.
                    list = new ArrayList<String>();
                    break;
                case XmlPullParser.START_TAG:
                    name = parser.getName();
                    if ( name.equalsIgnoreCase( "Model" ) ) {
                        // The empty string only marks that a Model element has been seen; from
                        // then on, other tags are examined.
                        text = new String();
                    } else if ( text != null ) {
                        if ( name.equalsIgnoreCase( tagName ) ) {
                            // nextText leaves the parser on this element's end tag, so the END_TAG
                            // branch never sees it. An element with child elements makes nextText
                            // throw, which ends the parse through the catch block.
                            text = parser.nextText();
                            // StringTokenizer drops empty pieces, so "A;;B;" yields A and B, and
                            // empty text adds nothing.
                            StringTokenizer st = new StringTokenizer( text, ";" );
                            while ( st.hasMoreTokens() ) {
                                list.add( st.nextToken() );
                            }
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // The tag name is compared ignoring case, like every tag and value test in
                    // this class.
                    if ( parser.getName().equalsIgnoreCase( "SupportedDevice" ) ) {
                        done = true;
                    }
                    break;
                default:
                    break;
                }
                eventType = parser.next();
            }
        } catch ( Exception e ) {
            // Any parser or stream failure is logged and rethrown unchecked, so the caller gets
            // either a complete list or an exception, never a partial list.
            Log.e( "parse(Printers)", e.getMessage(), e );
            throw new RuntimeException( e );
        }
        // The input stream is left open, so closing it is up to the caller.
        return list;
    }


    /**
     * Works like parsePrinters, but keys are buffered per model and kept only when that model's
     * Scanner element reads "true" in any letter case.
     */
    public List<String> parseScanners( InputStream in, int brand )
    {
        List<String> list = null;
        XmlPullParser parser = Xml.newPullParser();

        try {
            parser.setInput( in, null );
            int eventType = parser.getEventType();
            String name = null;
            // stays null until the first Model element, then holds the last tag text read
            String text = null;
            boolean done = false;
            String tagName = "";
            // Holds the brand keys read since the last Scanner element. This relies on each
            // model's brand element coming before its Scanner element.
            ArrayList<String> keylist = new ArrayList<String>();

            switch ( brand ) {
            case 1:
                tagName = "GALMERIO";
                break;
            case 2:
                tagName = "TA_UTAX";
                break;
            case 3:
                tagName = "OLIVETTI";
                break;
            default:
                tagName = "GALMERIO";
                break;
            }

            while ( eventType != XmlPullParser.END_DOCUMENT && !done ) {
                switch ( eventType ) {
                case XmlPullParser.START_DOCUMENT:
                    list = new ArrayList<String>();
                    break;
                case XmlPullParser.START_TAG:
                    name = parser.getName();
                    if ( name.equalsIgnoreCase( "Model" ) ) {
                        text = new String();
                    } else if ( text != null ) {
                        if ( name.equalsIgnoreCase( tagName ) ) {
                            text = parser.nextText();
                            StringTokenizer st = new StringTokenizer( text, ";" );
                            while ( st.hasMoreTokens() ) {
                                // Keys wait here until the Scanner flag decides whether they are
                                // kept.
                                keylist.add( st.nextToken() );
                            }
                        } else if ( name.equalsIgnoreCase( "Scanner" ) ) {
                            // With buffered keys A and B, a value of "TRUE" adds A and B to the
                            // result, while "false" or any other text adds neither.
                            text = parser.nextText();
                            if ( text.equalsIgnoreCase( "true" ) ) {
                                Iterator<String> it = keylist.iterator();
                                while ( it.hasNext() ) {
                                    String key = it.next();
                                    if ( text.equalsIgnoreCase( "true" ) ) {
                                        list.add( key );
                                    }
                                }
                            }
                            // The buffer is cleared whatever the flag was, so a model's keys are
                            // judged only by the first Scanner element that follows them.
                            keylist.clear();
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if ( parser.getName().equalsIgnoreCase( "SupportedDevice" ) ) {
                        done = true;
                    }
                    break;
                default:
                    break;
                }
                eventType = parser.next();
            }
        } catch ( Exception e ) {
            Log.e( "parseScanners", e.getMessage(), e );
            throw new RuntimeException( e );
        }

        return list;
    }

    /**
     * Same buffering scheme as parseScanners, but the deciding element is Color, and keys are kept
     * when its text equals "true" ignoring case.
     */
    public List<String> parseColors( InputStream in, int brand )
    {
        List<String> list = null;
        XmlPullParser parser = Xml.newPullParser();

        try {
            parser.setInput( in, null );
            int eventType = parser.getEventType();
            String name = null;
            // stays null until the first Model element, then holds the last tag text read
            String text = null;
            boolean done = false;
            // Holds the brand keys awaiting the next Color element. It is emptied only when a
            // Color element is read.
            ArrayList<String> keylist = new ArrayList<String>();
            String tagName = "";

            switch ( brand ) {
            case 1:
                tagName = "GALMERIO";
                break;
            case 2:
                tagName = "TA_UTAX";
                break;
            case 3:
                tagName = "OLIVETTI";
                break;
            default:
                tagName = "GALMERIO";
                break;

            }

            while ( eventType != XmlPullParser.END_DOCUMENT && !done ) {
                switch ( eventType ) {
                case XmlPullParser.START_DOCUMENT:
                    list = new ArrayList<String>();
                    break;
                case XmlPullParser.START_TAG:
                    name = parser.getName();
                    if ( name.equalsIgnoreCase( "Model" ) ) {
                        text = new String();
                    } else if ( text != null ) {
                        if ( name.equalsIgnoreCase( tagName ) ) {
                            text = parser.nextText();
                            StringTokenizer st = new StringTokenizer( text, ";" );
                            while ( st.hasMoreTokens() ) {
                                keylist.add( st.nextToken() );
                            }
                        } else if ( name.equalsIgnoreCase( "Color" ) ) {
                            // Reading the flag with nextText also moves text off null, which keeps
                            // later tags being examined.
                            text = parser.nextText();
                            if ( text.equalsIgnoreCase( "true" ) ) {
                                Iterator<String> it = keylist.iterator();
                                while ( it.hasNext() ) {
                                    String key = it.next();
                                    if ( text.equalsIgnoreCase( "true" ) ) {
                                        list.add( key );
                                    }
                                }
                            }
                            // Clearing here keeps one model's keys from being attached to the next
                            // model's Color flag.
                            keylist.clear();
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if ( parser.getName().equalsIgnoreCase( "SupportedDevice" ) ) {
                        done = true;
                    }
                    break;
                default:
                    break;
                }
                eventType = parser.next();
            }
        } catch ( Exception e ) {
            Log.e( "parseColors", e.getMessage(), e );
            throw new RuntimeException( e );
        }
        return list;
    }

    /**
     * Same buffering scheme again, with the A3_A4 element as the filter. Keys are kept only when
     * its text is "A3" ignoring case, so "A4" or any other value drops them.
     */
    public List<String> parseA3Devices( InputStream in, int brand )
    {
        List<String> list = null;
        XmlPullParser parser = Xml.newPullParser();

        try {
            parser.setInput( in, null );
            int eventType = parser.getEventType();
            String name = null;
            // stays null until the first Model element, then holds the last tag text read
            String text = null;
            boolean done = false;
            // Collects the brand keys of the current model until its A3_A4 element is reached.
            ArrayList<String> keylist = new ArrayList<String>();
            String tagName = "";

            switch ( brand ) {
            case 1:
                tagName = "GALMERIO";
                break;
            case 2:
                tagName = "TA_UTAX";
                break;
            case 3:
                tagName = "OLIVETTI";
                break;
            default:
                tagName = "GALMERIO";
                break;

            }

            while ( eventType != XmlPullParser.END_DOCUMENT && !done ) {
                switch ( eventType ) {
                case XmlPullParser.START_DOCUMENT:
                    list = new ArrayList<String>();
                    break;
                case XmlPullParser.START_TAG:
                    name = parser.getName();
                    if ( name.equalsIgnoreCase( "Model" ) ) {
                        text = new String();
                    } else if ( text != null ) {
                        if ( name.equalsIgnoreCase( tagName ) ) {
                            text = parser.nextText();
                            StringTokenizer st = new StringTokenizer( text, ";" );
                            while ( st.hasMoreTokens() ) {
                                keylist.add( st.nextToken() );
                            }
                        } else if ( name.equalsIgnoreCase( "A3_A4" ) ) {
                            text = parser.nextText();
                            // For buffered keys K1 and K2, "a3" keeps both, and "A4" keeps
                            // neither.
                            if ( text.equalsIgnoreCase( "A3" ) ) {
                                Iterator<String> it = keylist.iterator();
                                while ( it.hasNext() ) {
                                    String key = it.next();
                                    if ( text.equalsIgnoreCase( "A3" ) ) {
                                        list.add( key );
                                    }
                                }
                            }
                            // Emptied after every A3_A4 element, whether or not its keys were
                            // kept.
                            keylist.clear();
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // The first closing SupportedDevice tag ends the scan, as in the other three
                    // methods.
                    if ( parser.getName().equalsIgnoreCase( "SupportedDevice" ) ) {
                        done = true;
                    }
                    break;
                default:
                    break;
                }
                eventType = parser.next();
            }
        } catch ( Exception e ) {
            Log.e( "parseA3Devices", e.getMessage(), e );
            throw new RuntimeException( e );
        }
        // The result may be empty but is not null, since it was created at START_DOCUMENT.
        return list;
    }
}
