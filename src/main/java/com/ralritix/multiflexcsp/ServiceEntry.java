package com.ralritix.multiflexcsp;

import java.util.Vector;

/**
 * The ServiceEntry class is a container class for Service Entry Information used by the CspProps class
 * 
 */
public class ServiceEntry {


	/**
	 * Holds the service name (e.g. "PrintUrl or CaptureUrl")
	 */
	protected String name = null;
	
	
	/**
	 * Holds the service points
	 */
	protected Vector<ServicePoint> servicePoints = new Vector<ServicePoint>();
	

	/**
	 * Holds the list of types that a service supports
	 */
	protected Vector<String> types = new Vector<String>();




	
	
	/**
	 * ServiceEntry Constructor
	 */
	public ServiceEntry() {
		
	} // public ServiceEntry() {


	
	
	/**
	 * Constructor ServiceEntry -- initializes internal data
	 *
	 * @param serviceName  The serviceName (e.g. "PrintUrl or CaptureUrl")
	 * @param servicePoints The servicePoints
	 * @param types The supported types
	 */
	public ServiceEntry(String serviceName, ServicePoint[] servicePoints, String[] types) {

		// The arrays are copied element by element into this entry's own vectors, so later changes
		// to the caller's arrays do not affect it. Null arrays leave the lists empty.
		this.name = serviceName;
		
		// Add servicePoints -- if any ...
		if (servicePoints != null) {
			for (ServicePoint servicePoint : servicePoints) {
				this.servicePoints.add(servicePoint);
			}
		}
		
		// Add Types -- If any ...
		if (types != null) {
			for (String serviceType : types) {
				this.types.add(serviceType);
			}
		} 
		
	} // public ServiceEntry(String serviceName, ServicePoint[] servicePoints, String[] types) {

	
	
	/**
	 * Method setName sets the service name
	 *
	 * @param serviceName  The serviceName (e.g. "PrintUrl or CaptureUrl")
	 */
	public void setName(String serviceName) {
		this.name = serviceName;
	} // public void setName(String serviceName) {


	/**
	 * Method getName gets the service name
	 *
	 * @return Returns the service name
	 */
	public String getName() {
		return this.name;
	} // public String getName() {
	
	
	
	
	/**
	 * Method addServicePoint adds a service point
	 *
	 * @param servicePoint  The service point to add
	 */
	public void addServicePoint(ServicePoint servicePoint) {
		// Service points and types are not de-duplicated; repeated adds keep every copy in
		// insertion order.
		this.servicePoints.add(servicePoint);
	} // public void addServicePoint(ServicePoint servicePoint) {


	/**
	 * Method getServicePoints retrieves all contained service points
	 *
	 * @return Returns all contained servicePoints
	 */
	public ServicePoint[] getServicePoints() {
		// A new array is returned on each call, so changing it does not change the entry. An empty
		// list gives a zero-length array, never null; the same holds for getTypes.
		return this.servicePoints.toArray(new ServicePoint[0]);
	} // public ServicePoint[] getServicePoints() {

	
	
	
	/**
	 * Method addType adds a supported type to a service
	 *
	 * @param type  The type to add (e.g. "png, pdf, jpg etc)
	 */
	public void addType(String type) {
		this.types.add(type);
	} // public void addType(String type) {


	/**
	 * Method getTypes retrieves all contained supported types
	 *
	 * @return Returns all contained supported types for a service
	 */
	public String[] getTypes() {
		return this.types.toArray(new String[0]);
	} // public String[] getTypes() {

	
	
	
} // public class ServiceEntry {
