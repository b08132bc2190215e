/*
 * Holds a fixed-length row of flags read from a string of '1' and '0' characters, keeping a
 * boolean array and its string form in step. The constructors fill both, set rewrites the string
 * from the array after each change, and the other methods only read them. Any character other than
 * '1' counts as false.
 */
package com.weltenex.tools;

import java.io.Serializable;

public class BitMask implements Serializable{
	
	private boolean[] bool;
	private String bitString;
	private int size, idx;
		
	public BitMask(String bitString){
		this.bitString = bitString;
		this.size = bitString.length();
		this.idx = 0;
		this.bool = new boolean[size];
		for (int i=0; i<bitString.length();i++){
			Character c = bitString.charAt(i);
			if ("1".equals(c.toString())){
				bool[i] = true;
			}else{
				bool[i] = false;
			}
		}
	}
	public BitMask (String bitString, int size) {
		this.size = size;
		this.bool = new boolean[size]; 
		// The string is left-padded with zeros up to size, e.g. size 8 with "101" gives startBools
		// 5, text "00000101", and bits 5 and 7 set.
		int startBools = size - bitString.length();
		this.bitString = "";
		for (int i=0; i<startBools;i++){
			this.bitString = "0" + this.bitString;
		}
		this.idx = 0;
		this.bitString += bitString;
		/* the given bits follow the leading zeros */
		int offset = Math.max(startBools, 0);
		for (int i=0; i<bitString.length();i++){
			Character c = bitString.charAt(i);
			if ("1".equals(c.toString())){
				bool[offset + i] = true;
			}else{
				bool[offset + i] = false;
			}
		}		
	}
	public void set(int bitIndex, boolean set) {
		if (bitIndex < 0)
		    throw new IndexOutOfBoundsException("bitIndex < 0: " + bitIndex);
		if (bitIndex > this.size)
		    throw new IndexOutOfBoundsException("bitIndex > size " + bitIndex);
		this.bool[bitIndex] = set;
		// The string is rebuilt from the array so getStr and toString show the change.
		String str = "";
		for (int i=0;i<this.size;i++){
			if (this.bool[i])str = str.concat("1");
			else 		     str = str.concat("0");
		}
		this.bitString = str;
	}
	
	public boolean get(int index){
		return this.bool[index];
	}
	
	public void printBooleans () {
		System.out.print("<");
		for (int i=0; i < this.bool.length - 1; i++) {
			System.out.print(this.bool[i] + ", ");
		} 
		System.out.print(this.bool[this.bool.length - 1] + ">\n");
		
	}

	/**
	 * Returns true only when every adjacent pair is set, which means all bits are set; a mask of
	 * length 0 or 1 runs no pair and gives false.
	 */
	public boolean and () {
		boolean b = false;
		for (int i=0; i < this.bool.length - 1; i++) {
			if(this.bool[i] && this.bool[i+1]) {
				b = true;
			}else{
				b = false;
				break;
			}
		} 
		return b;
	}
	
	/**
	 * True only when both masks are set at every position; an empty mask gives false.
	 */
	public boolean and (BitMask other) {
		boolean b = false;
		if(this.size != other.getSize())throw new IllegalArgumentException("sizes must be aquivalent: " + this.size + " != " + other.getSize());
		for (int i=0; i < this.bool.length; i++) {
			if(this.bool[i] && other.get(i)) {
				b = true;
			}else{
				b = false;
				break;
			}
		} 
		return b;
	}
	
	/**
	 * Hands out the live array, so writes to it skip set and leave the string unchanged.
	 */
	public boolean[] getBool() {
		return bool;
	}
	
	public int getSize() {
		return size;
	}
	
	public String getStr() {
		return this.bitString;
	}
	@Override
	public String toString(){
		return this.bitString;
	}
}
