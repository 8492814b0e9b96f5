/*
 * Table modes a gadget can show, each with the string key used for it.
 */
package com.ixderix.rf.web.rest.beans.gadget;

public enum TableMode
{
	VIEWS( "views" ),
	QUEUES( "queues" );
	
	public final String key;
	
	private TableMode( String key )
	{
		this.key = key;
	}
	
}
