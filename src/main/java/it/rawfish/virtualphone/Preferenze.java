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
        editor = settings.edit();
    }

    public String getStringByLabel(String var){
        String longVar="";
        if(settings.contains(var))
            longVar= settings.getString(var,"");
        return longVar;
    }

    public void putStringByLabel(String var, String value){

        editor.putString(var, value);
        editor.commit();

    }

    public int getAll(){

        Map<String, ?> allEntries = settings.getAll();

        return allEntries.size();

    }

    public void removeAll(){

        editor.clear();
        editor.commit();

    }
}
