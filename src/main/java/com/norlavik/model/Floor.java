package com.norlavik.model;

import java.util.Collection;

/**
 * One floor of a building. The floor image is stored as tiles; at tile size 1 one pixel covers
 * mmPerPixelBase mm and the image is imageWidth x imageHeight pixels. Tile sizes double up to
 * maxTileSize. mmLeftOrigin and mmTopOrigin place the image's top-left corner in the building
 * frame.
 */
public class Floor {

	private long id;
	private int level;
	private String name;
	private int mmLeftOrigin;
	private int mmTopOrigin;
	private Collection<Wall> walls;
	private double mmPerPixelBase;
	private int imageWidth;
	private int imageHeight;
	private int maxTileSize;

	public Floor() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getMmLeftOrigin() {
		return mmLeftOrigin;
	}

	public void setMmLeftOrigin(int mmLeftOrigin) {
		this.mmLeftOrigin = mmLeftOrigin;
	}

	public int getMmTopOrigin() {
		return mmTopOrigin;
	}

	public void setMmTopOrigin(int mmTopOrigin) {
		this.mmTopOrigin = mmTopOrigin;
	}

	/**
	 * Null when the walls were not loaded.
	 */
	public Collection<Wall> getWalls() {
		return walls;
	}

	public void setWalls(Collection<Wall> walls) {
		this.walls = walls;
	}

	public double getMmPerPixelBase() {
		return mmPerPixelBase;
	}

	public void setMmPerPixelBase(double mmPerPixelBase) {
		this.mmPerPixelBase = mmPerPixelBase;
	}

	public int getImageWidth() {
		return imageWidth;
	}

	public void setImageWidth(int imageWidth) {
		this.imageWidth = imageWidth;
	}

	public int getImageHeight() {
		return imageHeight;
	}

	public void setImageHeight(int imageHeight) {
		this.imageHeight = imageHeight;
	}

	public int getMaxTileSize() {
		return maxTileSize;
	}

	public void setMaxTileSize(int maxTileSize) {
		this.maxTileSize = maxTileSize;
	}

	/**
	 * Floors are equal by database id, so copies of one floor record match.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof Floor && ((Floor) o).id == id;
	}

	@Override
	public int hashCode() {
		return (int) (id ^ (id >>> 32));
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[id=" + id + ", level=" + level + ", name=" + name + "]";
	}
}
