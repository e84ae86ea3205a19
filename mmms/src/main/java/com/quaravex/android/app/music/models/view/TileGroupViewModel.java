package com.quaravex.android.app.music.models.view;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Groups a list of tiles.
 * 
 */
public class TileGroupViewModel extends IdViewModel {
	
	/**
	 * Standard class for making a Parcelable type out of a complex object.
	 */
	public static final Parcelable.Creator<TileGroupViewModel> CREATOR = new Parcelable.Creator<TileGroupViewModel>() {
		
		/**
		 * @param aSource the source to create the tile group
		 * @return the tile group
		 */
		public TileGroupViewModel createFromParcel(final Parcel aSource) {
			return new TileGroupViewModel(aSource);
		}
		
		/**
		 * @param aSize
		 *        the size of the array to be created
		 * @return the created array
		 */
		public TileGroupViewModel[] newArray(final int aSize) {
			return new TileGroupViewModel[aSize];
		}
	};
	
	/**
	 * The tiles of the group.
	 */
	private ArrayList<TileViewModel> tiles = new ArrayList<TileViewModel>();

	/**
	 * Constructor for a tile group view model.
	 */
	public TileGroupViewModel() {
		super();
	}
	
	/**
	 * Constructor for a tile group view model.
	 * @param aParcel the Parcel in which to store the instance data
	 */
	private TileGroupViewModel(final Parcel aParcel) {
		// The tiles field initializer has already run when readFromParcel is called, so the list
		// it fills starts out empty and non-null.
		readFromParcel(aParcel);
	}
	
	/**
	 * Gets tiles.
	 *
	 * @return the tiles
	 */
	public ArrayList<TileViewModel> getTiles() {
		return tiles;
	}


	/**
	 * Set tiles.
	 *
	 * @param aTiles the tiles to set
	 */
	public void setTiles(final ArrayList<TileViewModel> aTiles) {
		tiles = aTiles;
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public void writeToParcel(final Parcel aDestination, final int aFlags) {
		// id is written before the list, and readFromParcel reads it first.
		aDestination.writeLong(id);
		aDestination.writeTypedList(tiles);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void readFromParcel(final Parcel aParcel) {
		id = aParcel.readLong();
		// readTypedList fills the existing tiles list in place rather than assigning a new one, so
		// tiles must be non-null when this runs.
		aParcel.readTypedList(tiles, TileViewModel.CREATOR);
	}
}
