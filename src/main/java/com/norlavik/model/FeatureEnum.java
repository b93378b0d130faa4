package com.norlavik.model;

/**
 * Features a licence can grant.
 */
public enum FeatureEnum {
	LocalMaps, Routing
}
