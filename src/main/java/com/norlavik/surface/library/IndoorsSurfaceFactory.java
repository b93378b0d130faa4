package com.norlavik.surface.library;

import android.content.Context;

import com.norlavik.library.IndoorsFactory;
import com.norlavik.surface.SurfaceLocationAdapter;

public class IndoorsSurfaceFactory {

	/**
	 * Used to create and configure indoo.rs SDK layers using layer container provided by the library.
	 * <p>
	 * Finish the configuration with {@link #build()} to initialise the positioning and add the layers.
	 */
	public static class Builder {
		private SurfacePainterConfiguration painterConfiguration;

		private boolean built;

		private IndoorsFactory.Builder indoorsBuilder;

		private SurfaceState surfaceState;

		/**
		 * Every setter calls this, so configuration is frozen once build() has succeeded. Getters
		 * stay usable.
		 */
		private void checkNotBuilt() {
			if (built) {
				throw new IllegalStateException("indoo.rs has already been built! Do not attempt to change the Builder after calling build()");
			}
		}

		/**
		 * Creates all necessary views, layouts and components for indoo.rs and returns them.
		 * <p>
		 * The {@link IndoorsSurfaceFragment} contains all widgets with which the user can interact
		 * to control the indoo.rs visualisation (e.g. the floor selection menu).</ br>
		 * {@link IndoorsSurface} class is a view which can be incorporated into the Android view hierarchy just like various other views such as LinearLayout or Button.
		 * <p>
		 * Also configures listeners and initialises positioning.
		 * <p>
		 *
		 */
		public IndoorsSurfaceFragment build() {
			// Defaults are applied only to a SurfaceState created here. A state passed in is used
			// as it is.
			if (this.surfaceState == null) {
				this.surfaceState = new SurfaceState();
				surfaceState.orientedNaviArrow = true;
				surfaceState.autoSelect = true;
			}
			if (this.painterConfiguration == null) {
				this.painterConfiguration = DefaultSurfacePainterConfiguration.getConfiguration();
			}
			// Checked after the defaults are filled in, so a failing build still leaves them on
			// the builder.
			if (this.indoorsBuilder == null) {
				throw new IllegalStateException("no indoorsBuilder set");
			}

			final Context context = indoorsBuilder.getContext();
			final IndoorsSurface indoorsSurface = new IndoorsSurface(context, surfaceState, painterConfiguration);
			indoorsSurface.setKeepScreenOn(true);

			final IndoorsSurfaceFragment surfaceFragment = new IndoorsSurfaceFragment(this.indoorsBuilder, this, indoorsSurface);

			final SurfaceLocationAdapter locationAdapter = new SurfaceLocationAdapter(context, indoorsSurface, surfaceState);
			// The location adapter must be the surface listener before indoorsBuilder.build()
			// starts positioning.
			this.indoorsBuilder.setSurfaceListener(locationAdapter);

			// A default interaction listener is added only when the caller set none.
			if (this.indoorsBuilder.getUserInteractionListener() == null) {
				this.indoorsBuilder.setUserInteractionListener(new UserInteractionListenerImpl(context));
			}

			this.indoorsBuilder.build();
			// Set only after indoorsBuilder.build() returns. If that throws, the builder can still
			// be changed.
			built = true;
			return surfaceFragment;
		}

		/**
		 * Returns the currently configured {@link IndoorsFactory.Builder}
		 *
		 * @return the currently configured indoorsBuilder
		 */
		public IndoorsFactory.Builder getIndoorsBuilder() {
			return indoorsBuilder;
		}

		/**
		 * Returns the currently configured {@link SurfacePainterConfiguration}
		 *
		 * @return the currently configured paintConfiguration
		 */
		public SurfacePainterConfiguration getSurfacePainterConfiguration() {
			return painterConfiguration;
		}

		/**
		 * Returns the {@link SurfaceState} to configure what should be displayed in the {@link IndoorsSurface}
		 *
		 * @return {@link SurfaceState} instance
		 */
		public SurfaceState getSurfaceState() {
			return surfaceState;
		}

		/**
		 * Sets the {@link IndoorsFactory.Builder}
		 */
		public Builder setIndoorsBuilder(final IndoorsFactory.Builder indoorsBuilder) {
			checkNotBuilt();
			this.indoorsBuilder = indoorsBuilder;
			return this;
		}

		/**
		 * Sets the {@link SurfacePainterConfiguration}
		 */
		public Builder setSurfacePainterConfiguration(final SurfacePainterConfiguration paintConfiguration) {
			checkNotBuilt();
			this.painterConfiguration = paintConfiguration;
			return this;
		}

		/**
		 * You can define the {@link SurfaceState} yourself before building the {@link IndoorsSurface}. If you do not provide one, a new instance will be
		 * created.
		 *
		 * @param surfaceState previously created SurfaceState instance
		 * @see SurfaceState#SurfaceState()
		 * @see IndoorsSurface#IndoorsSurface(Context, SurfaceState, SurfacePainterConfiguration)
		 */
		public Builder setSurfaceState(final SurfaceState surfaceState) {
			checkNotBuilt();
			this.surfaceState = surfaceState;
			return this;
		}
	}

}
