/*
 * Holds one received syslog message together with the time it was built, and renders it as a
 * semicolon-separated line through toString(...). The receive time is read from the clock in the
 * constructor, and collectionId starts at -1 until setCollectionId changes it. toString writes the
 * quoted message, the sender, the formatted time, the severity and the caller's device id, managed
 * object id and name, with fixed fields between them and a fixed OID last. Facility and
 * collectionId are not part of that line.
 */
package com.brireria.eNmsWorkers.eEventGenerator.syslog;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Container for a received syslog message.
 */
public class Syslog {
	
    private String fromIpAddress;
    private Integer severity;
    private Integer facility;
    private String message;
    private long receiveTime;
    private int collectionId;
    /**
     * Day-month-year and 24-hour time joined by a colon, used only for the receive time in
     * toString.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy:HH:mm:ss");
    
    public Syslog(String fromIpAddress, Integer severity, Integer facility,
                  String message) {
        this.fromIpAddress = fromIpAddress;
        this.severity = severity;
        this.facility = facility;
        this.message = message;
        this.receiveTime=System.currentTimeMillis();
        this.collectionId=-1;
    }

     
    /**
     * Fields come in this order: message, address, time, 0, severity, device id, parent object id,
     * device name, 1, 0, 0, 0, then the OID. Each is followed by a semicolon, and the line ends
     * with a newline.
     */
    public String toString(final String aDeviceId,final String aDeviceName,final String parentMoId) {

    	final Date date = new Date(getReceiveTime());
    	String result ="\"";
        
        result = result + getMessage();
        result = result + "\";";
        result = result + getFromIpAddress(); 
        result = result + ";"; 
        result = result + sdf.format(date); 
        result = result + ";"; 
        result = result + "0"; 
        result = result + ";"; 
        result = result + getSeverity(); 
        result = result + ";"; 
        result = result + aDeviceId; 
        result = result + ";"; 
        result = result + parentMoId; 
        result = result + ";"; 
        result = result + aDeviceName; 
        result = result + ";"; 
        result = result + "1"; 
        result = result + ";"; 
        result = result + "0"; 
        result = result + ";"; 
        result = result + "0"; 
        result = result + ";"; 
        result = result + "0"; 
        result = result + ";"; 
        // We use mibid unspecified for syslog events
        result = result + ".1.3.6.1.4.1.21340.1.2.1.3.1.1"; 
        result = result + ";";
        result = result + '\n';

        return result;
    		
    }

    public String getFromIpAddress() {
        return fromIpAddress;
    }
    
    public Integer getSeverity() {
        return severity;
    }
    
    public Integer getFacility() {
        return facility;
    }
    
    public String getMessage() {
        return message;
    }
    
    /**
     * @return the collectionId
     */
    public int getCollectionId() {
        return collectionId;
    }

    
    /**
     * @return the receiveTime
     */
    public long getReceiveTime() {
        return receiveTime;
    }
    
    /**
     * @param collectionId the collectionId to set
     */
    public void setCollectionId(int collectionId) {
        this.collectionId = collectionId;
    }

    

}
