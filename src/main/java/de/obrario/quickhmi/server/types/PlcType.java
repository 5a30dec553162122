/*
 * Seven PLC types as plain constants carrying no extra data.
 */
package de.obrario.quickhmi.server.types;

public enum PlcType {

    	ControlLogix,
    	CompactLogix,
	MicroLogix,
    	Micro800,
    	Plc5,
    	Slc500,
    	LogixPccc
}
