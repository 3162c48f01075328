/*
 * Holds named groups of address shortcuts, each group with a numbered flag, description, premise
 * and address list.
 */
package com.seldalio.common;

import java.util.ArrayList;
import java.util.List;

public class AddressShortcut {

	public List<_group> group = new ArrayList<_group>();
	
	public class _group
	{
		public boolean numbered;
		
		public String name;
		public String description;
		public String premise;
		
		public List<Address> shortcut = new ArrayList<Address>();
	}
}
