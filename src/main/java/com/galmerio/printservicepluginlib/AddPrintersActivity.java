/*
 * Lists the printers saved in PrintSettingsStore, lets the user delete one with a long press and a
 * confirmation, and opens AddPrintersActivity_byIP from the add button. A deleted entry is
 * appended to the store's deleted list before it is removed from the saved list. The adapter is
 * given the saved list again on every resume, so printers added on the IP screen show up on
 * return.
 */
package com.galmerio.printservicepluginlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.galmerio.printservicepluginlib.devicelist.PrintSettingsStore;
import com.galmerio.printservicepluginlib.printerlist.PrinterListAdapter;

public class AddPrintersActivity extends Activity
{
    static String TAG = "AddPrintersActivity";
    ImageView addButton;
    PrinterListAdapter adapter;
    ListView printerList;
    
    /**
     * This returns true on every path, so the long press is always consumed. When the saved list
     * is null or empty, no confirmation is shown.
     */
    AdapterView.OnItemLongClickListener longClickListener =  new AdapterView.OnItemLongClickListener()  {
        @Override
        public boolean onItemLongClick(AdapterView<?> av, View parent,
            final int position, long id)    {
        
            if (PrintSettingsStore.getSavedPrinters() == null || PrintSettingsStore.getSavedPrinters().isEmpty())
                return true;
            
            new AlertDialog.Builder(AddPrintersActivity.this)
            .setTitle(getResources().getString(R.string.delete) + "?")
            .setCancelable(true)
            .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() 
            {
            @Override
            public void onClick(DialogInterface dialog,int id)
            {
                // The saved list is checked again when the user confirms, not only when the dialog
                // was opened.
                if (PrintSettingsStore.getSavedPrinters() == null || PrintSettingsStore.getSavedPrinters().isEmpty())
                    return;
                
                // The entry is copied to the deleted list first, because get(position) must run
                // while the entry is still in the saved list.
                PrintSettingsStore.getDeletedPrinters().add(PrintSettingsStore.getSavedPrinters().get(position));
                PrintSettingsStore.getSavedPrinters().remove(position);
                if (adapter != null && printerList != null)
                    {
                        // The adapter is handed the saved list again and then notified, so the
                        // removed row disappears.
                        adapter.setItems(PrintSettingsStore.getSavedPrinters());
                        adapter.notifyDataSetChanged();
                    }
                        
                    Toast.makeText(AddPrintersActivity.this, R.string.device_deleted, Toast.LENGTH_SHORT).show();
                }
            }).setNegativeButton(getResources().getString(R.string.no), null).create().show();
        return true;
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_printer);
        
        addButton = (ImageView)findViewById(R.id.addPrinter);
        addButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent it = new Intent(AddPrintersActivity.this, AddPrintersActivity_byIP.class);
                startActivity(it);
            }
        });
        int color = getResources().getColor(R.color.TextColorBlack);
        // MULTIPLY tints the add icon with the black text color.
        addButton.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    
        printerList =  (ListView)findViewById(R.id.addPrinterListView);
        adapter = new PrinterListAdapter(this);
        // This fills the list once at creation; onResume repeats the same step after returning
        // from another screen.
        adapter.setItems(PrintSettingsStore.getSavedPrinters());
        printerList.setOnItemLongClickListener(longClickListener);
        
        printerList.setAdapter(adapter);
    
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        if (adapter != null)
        {
            // This refresh picks up any printer added while the IP screen was in front.
            adapter.setItems(PrintSettingsStore.getSavedPrinters());
            adapter.notifyDataSetChanged();          
        }
      
    }
    
}
