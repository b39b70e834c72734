/*
 * Holds the parameters of one device request as a mutable, serializable bean. It keeps serial-line
 * settings, a TCP endpoint, and the slave id, function code, register range and response timeout.
 * Each value is reached through a plain getter and setter pair, and nothing links, checks or
 * converts the values.
 */
package com.brireria.eNetworkManagementSystem.model;

import java.io.Serializable;

/**
 * Setters store values exactly as given, so range checks such as a valid slave id or a positive
 * register count fall to whoever reads them.
 */
public class ModbusRequestConfiguration implements Serializable {

    /**
     * A fixed version id lets Java serialization read back stored instances after compatible class
     * changes; changing it makes older serialized forms fail to load.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Serial settings are kept as text, so a baud rate like "9600" is never parsed here, and any
     * field left unset reads back as null.
     */
    private String mode , serialPort,baudRate,dataBits,stopBits,parity,transDelay,transRetries;
    /**
     * Nothing clears the serial fields when these TCP fields are set, or the reverse, so both
     * groups may be filled at once.
     */
    private String tcpPort,ipAddress;
    /**
     * These numeric fields default to 0 until set, so an unset timeout or register count looks the
     * same as an explicit zero.
     */
    private int slaveId,functionCode,register,numberOfRegisters,responseTimeout;

    public void setMode (String mode){
        this.mode = mode;
    }
    public String getMode () {
        return mode;
    }

    public void setSerialPort (String serialPort){
        this.serialPort = serialPort;
    }
    public String getSerialPort (){
        return serialPort;
    }

    public void setBaudRate(String baudRate){
        this.baudRate = baudRate;
    }
    public String getBaudRate (){
        return baudRate;
    }

    public void setDataBits (String dataBits){
        this.dataBits = dataBits;
    }
    public String getDataBits(){
        return dataBits;
    }

    public void setStopBits (String stopBits) {
        this.stopBits = stopBits;
    }
    public String getStopBits (){
        return stopBits;
    }

    public void setParity(String parity){
        this.parity = parity;
    }
    public String getParity(){
        return parity;
    }

    public void setTransDelay (String transDelay){
        this.transDelay = transDelay;
    }
    public String getTransDelay(){
        return transDelay;
    }

    public void setTransRetries (String transRetries){
        this.transRetries = transRetries;
    }
    public String getTransRetries (){
        return transRetries;
    }

    public void setTcpPort (String tcpPort ) {
        this.tcpPort = tcpPort;
    }
    public String getTcpPort (){
        return tcpPort;
    }

    public void setIpAddress(String ipAddress){
        this.ipAddress = ipAddress;
    }
    public String getIpAddress(){
        return ipAddress;
    }

    public void setSlaveId (int slaveId){
        this.slaveId = slaveId;
    }
    public int getSlaveId (){
        return slaveId;
    }

    public void setFunctionCode (int functionCode){
        this.functionCode = functionCode;
    }
    public int getFunctionCode () {
        return functionCode;
    }

    public void setRegister (int register) {
        this.register = register;
    }
    public int getRegister (){
        return register;
    }

    public void setNumberOfRegisters (int numberOfRegisters){
        this.numberOfRegisters = numberOfRegisters;
    }
    public int getNumberOfRegisters (){
        return numberOfRegisters;
    }

    /**
     * The timeout is stored with no unit or bound, so a zero or negative value passes through
     * unchanged.
     */
    public void setResponseTimeout (int responseTimeout){
        this.responseTimeout = responseTimeout;
    }
    public int getResponseTimeout (){
        return responseTimeout;
    }
}
