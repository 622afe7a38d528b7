/*
 * Runs an interstitial tier as an auction. The tier's backfill and source adapters are merged into
 * one list without duplicates, and all of them are asked to load. The enabled, ready adapter with
 * the strictly highest price becomes currentAdapter. startRequests checks the display caps and
 * then calls requestOtherAdapters, and the adapter callbacks requestSuccess, requestError and
 * adExpired update currentAdapter as results arrive. getAdPrice and display run findHighestBidder
 * again whenever the held winner is gone or no longer ready.
 */
package com.cyreno.advertising;

import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;

public class MWAdNetBidderTier extends MWAdNetTier {
	ArrayList<MWAdNetAdapter> otherSources;			// other adapters to request ad from
	/**
	 * Counts the startRequests calls that got past the session and daily caps.
	 */
	int requestCount;
	int requestOthers;
	/**
	 * True while requestOtherAdapters runs; it blocks a second pass and makes removeAdapter leave
	 * the list alone.
	 */
	boolean otherActive;

	/**
	 * Takes controller and config from the given tier and tags this tier with select "B". It then
	 * builds otherSources from the inherited backfill and sources fields; requestothers defaults
	 * to 0.
	 */
	public MWAdNetBidderTier(MWAdNetTier tier) {
		super(tier.controller, tier.config);
		requestCount = 0;
		select = "B";

		findOtherSources();
		requestOthers = getPositiveIntParam(config, "requestothers", 0);
	}
	
	/**
	 * Clears the bidder flag on each backfill and source adapter of the given tier and detaches
	 * each one from it; null lists are skipped.
	 */
	protected static void cleanupAdapters(MWAdNetTier tier) {
		if (tier.backfill != null) {
			for (MWAdNetAdapter adapter : tier.backfill) {
				adapter.bidder = false;
				adapter.removeTier(tier);
			}
		}
		if (tier.sources != null) {
			for (MWTierSource src : tier.sources) {
				src.adapter.bidder = false;
				src.adapter.removeTier(tier);
			}
		}
	}
	
	/**
	 * Bids are compared strictly, starting from the held winner's price, so ties keep the earlier
	 * holder. With the current winner at 1.2 and two ready adapters at 1.5, the first 1.5 in list
	 * order wins. Errors are printed, not thrown.
	 */
	protected void findHighestBidder(Boolean log) {
		try {
			if (otherSources == null || otherSources.size() ==0)
				return;
			double highPrice = 0.0;
			if (currentAdapter != null)
				highPrice = currentAdapter.getAdPrice();
			for (MWAdNetAdapter adapter : otherSources) {
				if (!adapter.enabled || !adapter.isAdReady())
					continue;
				if (log)
					Log.e("AC2", "***Bid Info " + adapter.getAdPrice() + " " + adapter.sourceName);
				if (adapter.getAdPrice() > highPrice) {
					currentAdapter = adapter;
					highPrice = adapter.getAdPrice();
				}
			}
			if (currentAdapter != null)
				log("price=" + highPrice + " highest bidder " + currentAdapter.sourceName);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	@Override
	protected void removeAdapter(MWAdNetAdapter adapter) {
		super.removeAdapter(adapter);
		// If the removed adapter was the winner, the auction is run again over the remaining
		// adapters.
		if (currentAdapter == adapter) {
			currentAdapter = null;
			findHighestBidder(false);
		}
		if (otherSources == null || otherSources.size() ==0)
			return;
		try {
			// Removal is skipped while requestOtherAdapters walks otherSources with a for-each
			// loop, because changing the list then would throw ConcurrentModificationException.
			if (!otherActive) {
				log(adapter.sourceName + " removed from bidder I");
				otherSources.remove(adapter);
			}
		} catch (Throwable t) {
		}	
	}
	
	// create a list of all possible adapters. Gather the backfill
	// and sources adapters into a single list.
	private void findOtherSources() {
		// otherSources stays null when both lists are null or empty; callers check for null as
		// well as for an empty size.
		otherSources = null;
		if (backfill != null) {
			for (MWAdNetAdapter adapter : backfill) {
				if (otherSources == null)
					otherSources = new ArrayList<MWAdNetAdapter>();
				if (!otherSources.contains(adapter))
					otherSources.add(adapter);
			}
		}
		if (sources != null) {
			for (MWTierSource src : sources) {
				if (otherSources == null)
					otherSources = new ArrayList<MWAdNetAdapter>();
				if (!otherSources.contains(src.adapter))
					otherSources.add(src.adapter);
			}
		}
	}

	
	@Override
	protected double getAdPrice() { // return the winning bid price
		// A held winner whose ad is no longer ready is dropped first, so the reported price
		// belongs to a ready ad. A zero or negative price reports as 0.0.
		if (currentAdapter == null || !currentAdapter.isAdReady()) {
			currentAdapter = null;
			findHighestBidder(false);
		}
		if (currentAdapter != null) {
			double price = currentAdapter.getAdPrice();
			if (price > 0.0)
				return price;
		}
		return 0.0;

	}
	
	@Override
	public void adExpired(MWAdNetAdapter adapter) {
		log("Ad expired");
		if (currentAdapter == adapter) {
			currentAdapter = null;
			findHighestBidder(false);
		}
	}

	private void requestOtherAdapters() {
		if (otherActive) {
			log("requestOtherAdapters already active");
			return;
		}
		long start = System.currentTimeMillis();
		otherActive = true;
		log("requestOtherAdapters");
		if (otherSources == null || otherSources.size() == 0) {
			otherActive = false;
			return;
		}
		// highPrice is the bid to beat when deciding which fixed-floor adapters are worth asking.
		double highPrice = 0.0;
		if (currentAdapter != null)
			highPrice = currentAdapter.getAdPrice();
		int requests=0;
		int cached=0;
		for (MWAdNetAdapter adapter : otherSources) {
			
			if (!adapter.enabled) {
				;
			} else if (!adapter.isAdReady()) {	// we won't request on adapters already have ads cached
				// An adapter that does not bid is skipped when the current best already exceeds
				// its floor. With highPrice 2.5 and priceFloor 1.0 it is not asked; with highPrice
				// 0.5 it is. This continue also skips the time check below.
				if (!adapter.supportsBidder() && highPrice > adapter.priceFloor) {
					log("high price:" + highPrice + " price floor:" + adapter.priceFloor + " " + adapter.sourceName );
					continue;
				} else {
                    requests++;
                }
				adapter.preRequest(this);		// calls requestSuccess on completion and saves the ad
            } else if (adapter.refreshOpt > 0){
                adapter.refresh();
                if (adapter == currentAdapter)
                    currentAdapter = null;
            } else
				cached++;
			// After 2.5 seconds the pass stops early, leaving disabled adapters in the list and
			// the winner unchanged.
			if (System.currentTimeMillis() - start > 2500) {	// if we're running low on time already
				log("requestOtherAdapters time exceeded");
				log("requests on " + requests+ " of " + otherSources.size() + " ad sources, cached " + cached);
				otherActive = false;
				return;
			}
		}
		try {
			for (int i = 0; i < otherSources.size(); i++) {
				MWAdNetAdapter adpt = otherSources.get(i);
				if (adpt == null)
					continue;
				if (!adpt.enabled) {
					log(adpt.sourceName + " removed from bidder D");
					// Stepping i back after remove stops the element that slid into slot i from
					// being skipped.
					otherSources.remove(i);
					i--;
				}
			}
			findHighestBidder(false);
		} catch (Throwable t) {
		}
		
		otherActive = false;
		log("requestOtherAdapters time=" + (System.currentTimeMillis() - start));
		log("requests on " + requests+ " of " + otherSources.size() + " ad sources, cached " + cached);
	}

	@Override
	public boolean display() {
 		lastSourceDisplayed = null;
		boolean rc = false;
		
		try {
			if (currentAdapter == null || !currentAdapter.isAdReady()) {
				currentAdapter = null;
				findHighestBidder(false);
			}
			// When no priced winner exists, the last enabled, ready adapter in list order is used,
			// whatever its price.
			if (currentAdapter == null && otherSources != null) {
				for (MWAdNetAdapter adapter : otherSources) {
					if (adapter.enabled && adapter.isAdReady())
						currentAdapter = adapter;
				}
			}
			if (currentAdapter != null) {
				rc = currentAdapter.preDisplay(this);
				// Only a shown ad counts toward displays, the daily tally and the controller's
				// interstitial slot. The winner is cleared so the next display runs a fresh
				// auction.
				if (rc) {
					lastAdTime = SystemClock.uptimeMillis();
					lastSourceDisplayed = currentAdapter;
					if (rc || !requestInProgress)
						currentAdapter = null;
					++displays;
					if (dailyCap > 0)
						updateDailyDisplays();
					controller.incNextSlot(MWAdNetController.AdTypes.INTERSTITIAL);
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return rc;
	}

	@Override
	public boolean startRequests() { // the waterfall wants us to try to get an ad
		log( "startRequests");
		// Example: sessionCap 3 with 3 displays refuses the request, and so does dailyCap 5 with 2
		// displays now plus 3 saved. A cap of 0 means no limit.
		if (sessionCap > 0 && displays >= sessionCap)
			return false;		// we've reached our display cap
		if (dailyCap > 0 && ((displays + savedDailyDisplays) >= dailyCap))
			return false;
		
		++requestCount;
		selectedByBackfill = false;
		backfillPosition = -1;
		noBackfillOnError = true;
		try {
			requestOtherAdapters();
		} catch (Throwable t) {
			// The flag is cleared here because an exception inside the pass would leave it set.
			otherActive = false;
			return false;
		}
		return true;
	}

	@Override
	protected void requestError(MWAdNetAdapter adapter) {
		try {
			log("requestError source=" + adapter.sourceName);
			requestInProgress = false;
			if (currentAdapter == adapter)
				currentAdapter = null;
		} catch (Throwable t) {
		}
	}

	@Override
	void requestSuccess(MWAdNetAdapter adapter) {
		try {
			double price = adapter.getAdPrice();
			log("requestSuccess source=" + adapter.sourceName + " price=" + price);
			// With no winner, an auction is tried first so that an already ready, higher bid is
			// not overlooked. If none is found, the reporting adapter takes the role; otherwise it
			// replaces the winner only with a strictly higher price.
			if (currentAdapter == null)
				findHighestBidder(false);
			if (currentAdapter == null) {
				log("Source " + adapter.sourceName + " new high bidder");
				currentAdapter = adapter;
			} else if (price > currentAdapter.getAdPrice()) {
				log("Source " + adapter.sourceName + " new high bidder");
				currentAdapter = adapter;
			}
			requestInProgress = false;
		} catch (Throwable t) {			
		}
	}

}
