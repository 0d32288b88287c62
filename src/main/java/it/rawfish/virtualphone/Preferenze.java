/*
 * Reads and writes string settings in one private shared preferences file. Every write and clear
 * is committed at once, synchronously.
 */
package it.rawfish.virtualphone;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class Preferenze {

    private String NOME_FILE = "impostazioni_2019";
    SharedPreferences settings;
    SharedPreferences.Editor editor;
    private Context mContext;

    public Preferenze(Context context) {

        settings = context.getSharedPreferences(NOME_FILE, Context.MODE_PRIVATE);
        // One editor is made here and reused for every later write.
        editor = settings.edit();
    }

    public String getStringByLabel(String label){
        // A missing key yields an empty string, never null.
        String value="";
        if(settings.contains(label))
            value= settings.getString(label,"");
        return value;
    }

    public void putStringByLabel(String label, String value){

        editor.putString(label, value);
        editor.commit();

    }

    /**
     * Counts every key in the file, of whatever type.
     */
    public int getCount(){

        Map<String, ?> allEntries = settings.getAll();

        return allEntries.size();

    }

    public void removeAll(){

        // This removes every key in the file, not only those written through this class.
        editor.clear();
        editor.commit();

    }
}
