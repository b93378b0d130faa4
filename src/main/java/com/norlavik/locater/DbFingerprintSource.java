/*
 * Loads one building's reference data from the SQLite database held by Worker.Locator through
 * BuildingLoader and offers its fingerprints and fingerprint points as a FingerprintSource. load
 * reads networks, floors and clusters first, then fingerprint points, fingerprints and statistics,
 * each step taking the maps from the steps before it. The lists the getters return stay the same
 * objects across loads: load clears and refills them in place after its last query. Removing
 * networks and scaling statistics are not supported here.
 */
package com.norlavik.locater;

import android.database.sqlite.SQLiteDatabase;

import com.norlavik.model.Cluster;
import com.norlavik.model.Device;
import com.norlavik.model.Fingerprint;
import com.norlavik.model.FingerprintPoint;
import com.norlavik.model.Floor;
import com.norlavik.model.Network;
import com.norlavik.model.Statistic;
import com.norlavik.service.BuildingLoader;
import com.norlavik.service.Worker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbFingerprintSource implements FingerprintSource {
	
	private final static Logger logger = LoggerFactory.getLogger(new Object() {
	}.getClass().getEnclosingClass());
	
	
	/**
	 * Keyed by id; load replaces each map as soon as its query runs, even if that load later
	 * returns false.
	 */
	private Map<Long, Network> networks;
	private Map<Long, Device> devices;
	private Map<Long, Floor> floors;
	private Map<Long, Cluster> clusters;
	ArrayList<Fingerprint>      fingerprints      = new ArrayList<Fingerprint>();
	ArrayList<FingerprintPoint> fingerprintPoints = new ArrayList<FingerprintPoint>();
	/**
	 * Filled by load but not returned by any method of this class.
	 */
	ArrayList<Statistic>        statistics        = new ArrayList<Statistic>(); //Local only

	private SQLiteDatabase openDatabase() {
		return Worker.Locator.getInstance().getDatabase();
	}
	
	@Override
	public synchronized Collection<Network> getNetworks() {
		// Before the first load networks is null, so an empty list is returned; after it, the
		// map's values view.
		return networks == null ? Collections.<Network>emptyList() : networks.values();
	}
	@Override
	public Collection<Network> removeNetworks(Collection<Network> keep) {
		throw new UnsupportedOperationException();
	}
	@Override
	public void scaleStatistics(double factor) {
		throw new UnsupportedOperationException();
	}
	@Override
	public Collection<Fingerprint> getFingerprints() {
		return fingerprints;
	}
	@Override
	public Collection<FingerprintPoint> getFingerprintPoints() {
		return fingerprintPoints;
	}
	@Override
	public void close() {
		// Nothing to do.
	}
	@Override
	public synchronized boolean reset() {
		refreshCaches();
		return true;
	}
	@Override
	public boolean load() {
		// Each interrupt check returns false without undoing earlier steps: before the refill
		// below the getters still give the previous data, while the maps may already hold new
		// rows.
		if (Thread.currentThread().isInterrupted()) return false;
		SQLiteDatabase db = openDatabase();
		// With no database yet nothing is changed and the caller gets false.
		if (db == null) {
			return false;
		}
		long wtime = System.currentTimeMillis();
		networks = BuildingLoader.loadNetworks(db);
		logger.debug("networksForProvider  " + networks.size());
		devices = Worker.Locator.getInstance().getDevices();
		logger.debug("devicesForProvider  " + devices.size());
		if (Thread.currentThread().isInterrupted()) return false;
		floors = BuildingLoader.loadFloors(db);
		logger.debug("floorsForProvider  " + floors.size());
		// Clusters are built from networks, devices and floors, so this order must stay.
		clusters = BuildingLoader.loadClusters(db, networks, devices, floors);
		logger.debug("Initialized, took " + (System.currentTimeMillis() - wtime) + " ms.");
		long ttime = System.currentTimeMillis();
		Map<Long, FingerprintPoint> fingerprintPointsForProvider = BuildingLoader.loadFingerprintPoints(db, floors, clusters);
		logger.debug("fingerprintPointsForProvider  " + fingerprintPointsForProvider.size());
		if (Thread.currentThread().isInterrupted()) return false;
		Map<Long, Fingerprint> fingerprintsForProvider = BuildingLoader.loadFingerprints(db, networks, fingerprintPointsForProvider);
		logger.debug("fingerprintsForProvider  " + fingerprintsForProvider.size());
		Map<Long, Statistic> statisticsForProvider = BuildingLoader.loadStatistics(db, fingerprintsForProvider, devices);
		logger.debug("statisticsForProvider  " + statisticsForProvider.size());
		// Refilling in place keeps the list objects that getFingerprints and getFingerprintPoints
		// handed out earlier.
		fingerprints.clear();
		fingerprintPoints.clear();
		statistics.clear();
		fingerprints.addAll(fingerprintsForProvider.values());
		fingerprintPoints.addAll(fingerprintPointsForProvider.values());
		statistics.addAll(statisticsForProvider.values());
		logger.debug("Fetched fp from db for " + (System.currentTimeMillis() - ttime) + " ms.");
		// Reached after the lists are replaced, so false here still leaves the new data in place.
		if (Thread.currentThread().isInterrupted()) return false;
		return true;
	}

	public synchronized void refreshCaches() {
	}

}
