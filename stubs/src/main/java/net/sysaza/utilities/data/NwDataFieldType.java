// Stand-in for the platform's NwDataFieldType: how a query compares a field.
package net.sysaza.utilities.data;

public enum NwDataFieldType {
	TEXT,
	ID
}
