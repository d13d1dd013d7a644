/*
 * Fills a list view with printers, one printer_list_item row each, showing model, IP and an
 * optional location. An empty or null list is shown as a single disabled "none" row, so getCount,
 * getItem and getView all handle that case. setItems only replaces the list reference and does not
 * refresh the view, so the caller must notify the adapter. When a printer's getCapabilities()
 * returns null, the location is fetched through getDeviceCapabilities with the context cast to
 * Activity, so the adapter then needs an Activity context.
 */
package com.galmerio.printservicepluginlib.printerlist;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmerio.printservicepluginlib.R;
import com.galmerio.printservicepluginlib.printer.Printer;

import java.util.List;

public class PrinterListAdapter extends BaseAdapter {

	/**
	 * Used for string resources, and cast to Activity when a location has to be fetched.
	 */
	Context context =null;
	
    private LayoutInflater   inflater;
    private List<Printer>    items;
    /**
     * Set by the constructor but not read anywhere in this class.
     */
    private boolean          detailed;
    private boolean          highlighted;
    private boolean          disableClicks;
    
    public PrinterListAdapter(Context context) {
        this(context, false, false);
    }

    public PrinterListAdapter(Context context, boolean detailed, boolean highlighted) {
        this.inflater = LayoutInflater.from(context);
        this.detailed = detailed;
        this.highlighted = highlighted;
        this.disableClicks = false;
        this.context = context;
    }
    
    /**
     * Keeps the caller's list rather than a copy, so later changes to that list show on the next
     * redraw.
     */
    public void setItems(List<Printer> items) {
        this.items = items;
    }
    
    @Override
    public int getCount() {
        // Returns 1 for an empty list so the placeholder row is drawn.
        if (items == null || items.size() == 0) {
            return 1;
        }
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // The placeholder row has no item, so callers get null at position 0 when the list is
        // empty.
        if (items == null || items.size() == 0) {
            return null;
        }
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids change when items move.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // If convertView is not available we need to inflate a new view
        if (convertView == null) {
            // Inflated with no parent, so layout parameters on the layout's root are not applied.
            // Recycled views skip this step.
            convertView = inflater.inflate(R.layout.printer_list_item, null);
        }

        TextView printerName = (TextView) convertView.findViewById(R.id.listItemPrinterName);
        TextView printerIP = (TextView) convertView.findViewById(R.id.listItemPrinterIP);
        TextView printerLocation = (TextView) convertView.findViewById(R.id.listItemPrinterLocation);
        
        ImageView arrow = (ImageView) convertView.findViewById(R.id.listItemRightArrow);
        
        // No items
        if (items == null || items.size() == 0) {
            printerName.setText(context.getResources().getString(R.string.none));
            printerIP.setVisibility(View.GONE);
            printerLocation.setVisibility(View.GONE);
            arrow.setVisibility(View.GONE);
            parent.setEnabled(false);
            convertView.setEnabled(false);
        } else {
            Printer item = items.get(position);
            // The tag carries the Printer so click handlers can read it from the row.
            convertView.setTag(item);

            //-----------------------------------------------PRINTER NAME---------------------------
            printerName.setText(item.getModel());
 
            //-----------------------------------------------PRINTER IP---------------------------
            printerIP.setText(item.getIp());
            // Visibility is reset on every call because a recycled row may have been the hidden
            // placeholder.
            printerIP.setVisibility(View.VISIBLE);
            
            String location = "";
            // Fetch location definition from the printer defcaps
            if(item.getCapabilities() != null){
            	// When capabilities exist, their last response is shown as the location and
            	// nothing is fetched.
            	location = item.getCapabilities().getLastResponse();
            } else{
            	// Needs an Activity here; any other Context would fail the cast.
            	location = item.getDeviceCapabilities().fetchLocation(item, (Activity)context);
            }

    		// A null or empty location hides the location line.
    		if(location!= null && location.length()>0){
                printerLocation.setText(location);
                printerLocation.setVisibility(View.VISIBLE);
            } else{
            	// No location
            	printerLocation.setText("");
            	printerLocation.setVisibility(View.GONE);
            }

            System.out.println("LIST printer Model = "+item.getModel()+" IP = "+item.getIp()+" Color = "+item.getColor());
            
            //----------------------------------------------BACKGROUND COLOR----------------------------------------------
            if (highlighted) {
                // Both branches set the background because recycled rows keep the previous one.
                convertView.setBackgroundResource(R.drawable.custom_button);
            } else {
                convertView.setBackgroundDrawable(null);
            }
            
            //----------------------------------------------RIGHT ARROW---------------------------------------------------
            arrow.setVisibility(View.VISIBLE);
            
            parent.setEnabled(true);
            convertView.setEnabled(true);

            if (disableClicks) {
                // Once turned off, clickability is not turned back on by this adapter.
                parent.setClickable(false);
            }
        }
        return convertView;
    }
}
