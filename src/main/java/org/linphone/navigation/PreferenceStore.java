/*
 * Wraps the private SharedPreferences file "dialer". Setters write one or more keys through a
 * single shared Editor and commit each time. Getters read keys back with fixed defaults, mostly
 * wrapped in a one-entry HashMap keyed by the preference name. Several setters write the same keys
 * (SipBalance, SipRegister, CountryCode, MobNumber, tunnelip, switchip), so the most recent commit
 * wins. getRefreshedToken and getPromoCode read keys that no setter here writes.
 */
package org.linphone.navigation;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

import org.mlimox.R;

public class PreferenceStore {
    Context context;
    SharedPreferences prefs;
    /**
     * One Editor is reused for every write. Each setter ends with commit, so one setter's edits
     * are never left pending for the next.
     */
    SharedPreferences.Editor ed;
    public PreferenceStore(Context context){
        this.context = context;
        prefs = this.context.getSharedPreferences("dialer", Context.MODE_PRIVATE);
        ed = prefs.edit();
    }

    /**
     * Sets IsLoggedIn, so isLoggedIn returns true afterwards, and stores the account fields in a
     * single commit. The currency argument is stored under SipBalance.
     */
    public void saveLogin(String id, String password, String currency , String code, String number,String sipRegister){
        ed.putBoolean("IsLoggedIn", true);
        ed.putString("SubscriberId",id);
        ed.putString("Password",password);
        ed.putString("SipBalance",currency);
        ed.putString("CountryCode",code);
        ed.putString("MobNumber",number);
        ed.putString("SipRegister",sipRegister);
        // commit writes synchronously on the calling thread and returns a success flag.
        ed.commit();
    }

    /**
     * Overwrites both switchip and tunnelip with fixed values. The tunnelip value equals
     * getTunnelIp's default, while the switchip value differs from getSwitchIp's default.
     */
    public void useDefaultIps(){
        ed.putString("switchip","203.0.113.10");
        ed.putString("tunnelip","203.0.113.64");
        ed.commit();
    }

    /**
     * The id, port and ip are read back by getTunnelId, getTunnelPort and getTunnelIp;
     * tunnelversion has no getter here.
     */
    public void saveTunnelConfig(int version, int port, String ip, int id){
        ed.putInt("tunnelversion",version);
        ed.putInt("tunnelport",port);
        ed.putInt("tunnelid",id);
        ed.putString("tunnelip",ip);
        ed.commit();
    }

    public void setTunnelSwitched(boolean value){
        ed.putBoolean("tunnelswitched",value);
        ed.commit();
    }

    /**
     * switchid is stored as a String, unlike the int tunnelid. baseurl is read back by getBaseUrl,
     * and switchport by getSwitchPort.
     */
    public void saveSwitchConfig(int version, int port, String ip, String id, String url){
        ed.putInt("switchversion",version);
        ed.putInt("switchport",port);
        ed.putString("switchid",id);
        ed.putString("switchip",ip);
        ed.putString("baseurl",url);
        ed.commit();
    }

    /**
     * Stored as a string even though the key name suggests milliseconds; no getter here reads it.
     */
    public void setDelayTimeMs(String value){
        ed.putString("delaytime_ms",value);
        ed.commit();
    }

    public void setIntroShown(boolean value){
        ed.putBoolean("introshown",value);
        ed.commit();
    }

    public void setCallMade(boolean value){
        ed.putBoolean("CallMade",value);
        ed.commit();
    }

    /**
     * Writes the same SipBalance key as saveLogin and saveSipBalance.
     */
    public void setSipBalance(String currency){
        ed.putString("SipBalance",currency);
        ed.commit();
    }

    public void setFlag(boolean value){
        ed.putBoolean("flag",value);
        ed.commit();
    }

    public void setSipRegister(String value){
        ed.putString("SipRegister",value);
        ed.commit();
    }

    public void setSelectedNumber(String value){
        ed.putString("SelectedNumber",value);
        ed.commit();
    }

    /**
     * Overwrites the CountryCode and MobNumber keys that saveLogin also writes.
     */
    public void saveCountryCode(String countryCode, String number){
        ed.putString("CountryCode",countryCode);
        ed.putString("MobNumber",number);
        ed.commit();
    }

    public void saveCallInfo(String name, String num, String img){
        ed.putString("CallName",name);
        ed.putString("CallNum",num);
        ed.putString("CallUrl",img);
        ed.commit();
    }

    public void setSipConfig(String ip, String port, String type){
        ed.putString("sipip",ip);
        ed.putString("sipport",port);
        ed.putString("siptype",type);
        ed.commit();
    }

    public void setCreditCountry(int value){
        ed.putInt("creditcountry",value);
        ed.commit();
    }

    /**
     * Updates the two keys that getAccountInfo reports as SipBalance and SipRegister.
     */
    public void saveSipBalance(String balance, String sipreg){
        ed.putString("SipBalance",balance);
        ed.putString("SipRegister",sipreg);
        ed.commit();
    }

    public boolean isCallMade(){
        return prefs.getBoolean("CallMade", false);
    }

    public boolean isLoggedIn(){
        return prefs.getBoolean("IsLoggedIn", false);
    }

    public boolean isIntroShown(){
        return prefs.getBoolean("introshown", false);
    }

    public boolean isTunnelSwitched(){
        return prefs.getBoolean("tunnelswitched", false);
    }

    /**
     * Returns the fields saveLogin writes, except IsLoggedIn. SipBalance falls back to the
     * loading_credit string resource, SipRegister to the string "false", and the rest to empty
     * strings.
     */
    public HashMap<String,String> getAccountInfo(){
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("SubscriberId", prefs.getString("SubscriberId", ""));
        map.put("Password", prefs.getString("Password", ""));
        map.put("SipBalance", prefs.getString("SipBalance", context.getString(R.string.loading_credit)));
        map.put("CountryCode", prefs.getString("CountryCode", ""));
        map.put("MobNumber", prefs.getString("MobNumber", ""));
        map.put("SipRegister", prefs.getString("SipRegister", "false"));
        return map;
    }

    /**
     * All three values are strings, including the port. The defaults are port "5060" and type "0".
     */
    public HashMap<String,String> getSipConfig(){
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("sipip", prefs.getString("sipip", "203.0.113.11"));
        map.put("sipport", prefs.getString("sipport", "5060"));
        map.put("siptype", prefs.getString("siptype", "0"));
        return map;
    }

    /**
     * Single-key maps: callers fetch the value with get("switchip"). A key never written returns
     * the fallback here, which differs from the value useDefaultIps writes.
     */
    public HashMap<String,String> getSwitchIp(){
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("switchip", prefs.getString("switchip", "203.0.113.11"));
        return map;
    }

    /**
     * No setter here writes refreshedToken, so this returns an empty string unless the file
     * already holds that key.
     */
    public HashMap<String,String> getRefreshedToken(){
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("refreshedToken", prefs.getString("refreshedToken", ""));
        return map;
    }
    /**
     * Integer maps default to 0 for tunnelid and creditcountry when nothing has been saved.
     */
    public HashMap<String,Integer> getTunnelId(){
        HashMap<String, Integer> map = new HashMap<String, Integer>();
        map.put("tunnelid", prefs.getInt("tunnelid",0));
        return map;
    }

    public HashMap<String,Integer> getCreditCountry(){
        HashMap<String, Integer> map = new HashMap<String, Integer>();
        map.put("creditcountry", prefs.getInt("creditcountry",0));
        return map;
    }

    public HashMap<String,String> getTunnelIp(){
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("tunnelip", prefs.getString("tunnelip", "203.0.113.64"));
        return map;
    }

    public HashMap<String,Integer> getTunnelPort(){
        HashMap<String, Integer> map = new HashMap<String, Integer>();
        // The fallbacks are 443 for the tunnel port and 8080 for the switch port until
        // saveTunnelConfig or saveSwitchConfig stores a value.
        map.put("tunnelport", prefs.getInt("tunnelport",  443));
        return map;
    }

    public HashMap<String,Integer> getSwitchPort(){
        HashMap<String, Integer> map = new HashMap<String, Integer>();
        map.put("switchport", prefs.getInt("switchport",  8080));
        return map;
    }

    public HashMap<String,String> getCallInfo(){
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("CallName", prefs.getString("CallName", ""));
        map.put("CallNum", prefs.getString("CallNum", ""));
        map.put("CallUrl", prefs.getString("CallUrl", ""));
        return map;
    }


    /**
     * Falls back to a fixed default URL until saveSwitchConfig stores baseurl.
     */
    public HashMap<String,String> getBaseUrl(){
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("baseurl",prefs.getString("baseurl","http://backend.example"));
        return map;
    }

    /**
     * Holds the number last stored by setSelectedNumber, such as a tapped call-history number with
     * its spaces removed; empty if none.
     */
    public HashMap<String,String> getSelectedNumber(){
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("SelectedNumber",prefs.getString("SelectedNumber",""));
        return map;
    }

    /**
     * No setter here writes promocode, so this returns an empty string unless the file already
     * holds that key.
     */
    public HashMap<String,String> getPromoCode(){
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("promocode",prefs.getString("promocode",""));
        return map;
    }
}
