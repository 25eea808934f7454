/*
 * Pairing helpers that look up setPin, createBond or removeBond on the given class by name and
 * invoke it on the device, unboxing the returned Boolean; lookup and invocation failures reach the
 * caller as exceptions.
 */
package com.melrevik.appsys.nfctag.nfc.bluetooth;

import android.bluetooth.BluetoothDevice;

import java.lang.reflect.Method;

/**
 * Calls BluetoothDevice's pairing methods by reflection (removeBond is hidden from apps).
 */
public class BluetoothReflector {

	static boolean setPin(Class<?> btClass, BluetoothDevice btDevice, String pin) throws Exception {
		Method setPinMethod = btClass.getMethod("setPin", byte[].class);
		// pin.getBytes() uses the platform default charset, so that charset decides the PIN bytes.
		return (Boolean) setPinMethod.invoke(btDevice, pin.getBytes());
	}

	static boolean createBond(Class<?> btClass, BluetoothDevice btDevice) throws Exception {
		Method createBondMethod = btClass.getMethod("createBond");
		return (Boolean) createBondMethod.invoke(btDevice);
	}

	static boolean removeBond(Class<?> btClass, BluetoothDevice btDevice) throws Exception {
		Method removeBondMethod = btClass.getMethod("removeBond");
		return (Boolean) removeBondMethod.invoke(btDevice);
	}
}
