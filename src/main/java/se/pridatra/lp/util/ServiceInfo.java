/*
 * Reads one service entry from a stream, a short type id, an enabled flag and six texts in fixed
 * order, and maps the id to validity and a category name.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.IOException;

import se.pridatra.lp.com.RequestLoader;

public class ServiceInfo
{

    public short typeId = 0;
    public boolean enabled = false;
    
    public String nameText = null;
    public String infoText = null;
    public String urlText = null;
    public String extraText = null;
    public String detailText = null;
    public String linkText = null;
    
    public ServiceInfo(DataInputStream bin, DataReader dr) throws IOException
    {
        this.typeId = bin.readShort();
        this.enabled = bin.readBoolean();
        
        // Field order and the choice of readString or readText must match the stream, since each
        // call consumes the next bytes.
        this.nameText = dr.readString(bin);
        this.infoText = dr.readString(bin);
        this.urlText = dr.readText(bin);
        this.extraText = dr.readString(bin);
        this.detailText = dr.readString(bin);
        this.linkText = dr.readText(bin);
        RequestLoader.bytesTransferred += 1 + 1 + 1;
    }
    
    public boolean isValid() {
        // Valid ids are 1 to 9 except 8.
        switch (typeId) {
            case 8: return false;
        }
        return (typeId > 0 && typeId <= 9);
    }
    
    public String getCategoryName() {
        switch (typeId) {
            case 6: return "tripReport";
            case 7: return "weather";
            default: return "services";
        }
    }
}
