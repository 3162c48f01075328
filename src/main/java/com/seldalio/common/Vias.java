package com.seldalio.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

public class Vias implements Serializable {

	private static final long serialVersionUID = -7214898657406562010L;

	/** Construct an empty list of vias
	 */
	public Vias() {
	}
	
	/** Copy Constructor
	 */ 
	public Vias(Vias via) {
		_vias.addAll(via._vias);
	}
	
	/** Get the number of vias
	 * @return : 0 upwards
	 */
	public int getCount() { return _vias.size(); }
	
	/** reverses the 'vias' list
	 */
	public void reverse()  { Collections.reverse(_vias); }

	/** Set the pickup address
	 */
	public void setPickup(Address address)  { _vias.set(0, address); }	
	
	/** Clears the pickup Address
	 */
	public void clearPickup() { setPickup(new Address()); }	

	/** Set the drop off address
	 */
	public void setDropOff(Address address)  { _vias.set(_vias.size()-1, address); }	

	/** Clears the drop off address
	 */
	public void clearDropOff() { setDropOff(new Address()); }	
	
	/** Add a via at the end of the list
	 */
	public void addVia(Address address) 
	{
		int doffidx = _vias.size();
		// Inserting at size() appends, so the new address becomes the drop-off.
		_vias.add(doffidx, address);
	}
	
	/** Set a via (by index)
	 */
	public void setVia(int index, Address address) { _vias.set(index, address); }	
	
	/** Remove a via
	 */
	public void removeVia(int index) { _vias.remove(index); }		
	
	/** Move a via 
	 */
	public void swap(int index1, int index2) 
	{ 
		// An invalid address that lands at index1 is removed, so the count can drop by one.
		Collections.swap(_vias, index1, index2);
		
		//remove via if invalid
		if (!_vias.get(index1).isValid())
			removeVia(index1);
	}		

	/** Move a via Upwards
	 */
	public void up(int index) 
	{ 
		// Out-of-range indexes are ignored rather than throwing.
		if (index > 0 && index <= _vias.size()-1)
		{
			Collections.swap(_vias, index, index-1);

			//remove via if invalid
			if (!_vias.get(index).isValid())
				removeVia(index);
		}
	}		

	/** Move a via Downwards
	 */
	public void down(int index) 
	{ 
		if (index >= 0 && index < _vias.size()-1)
		{
			Collections.swap(_vias, index, index+1);

			//remove via if invalid
			if (!_vias.get(index).isValid())
				removeVia(index);
		}
	}       
	
	/** Get Address by index
	 */
	public Address getAddress(int index) { return _vias.size() > 0? _vias.get(index) : null; }

	/** Get the pickup address
	 */
	public Address getPickup() { return getAddress(0); }

	/** Get the drop off address
	 */
	public Address getDropOff() { return getAddress(_vias.size() - 1); }
	
	/**
	 * Index 0 is the pickup and the last entry is the drop-off; with one entry they are the same
	 * address. setPickup and setDropOff throw on an empty list, while getAddress returns null.
	 */
	ArrayList<Address> _vias = new ArrayList<Address>();
	
}
