package com.norlavik.scan;

public class ChannelMapper {
	
	/**
	 * @param frequency Frequency of signal in MHz.
	 * @return the channel that the frequency is assigned to.
	 */
	public static int toChannel(int frequency) {
		// 2.4 GHz channels 1 to 13 lie 5 MHz apart from 2412, e.g. 2437 gives 6; 2484 is channel
		// 14. Any other frequency, including 5 GHz, gives 0.
		switch (frequency) {
			case 2412:
				return 1;
			case 2417:
				return 2;
			case 2422:
				return 3;
			case 2427:
				return 4;
			case 2432:
				return 5;
			case 2437:
				return 6;
			case 2442:
				return 7;
			case 2447:
				return 8;
			case 2452:
				return 9;
			case 2457:
				return 10;
			case 2462:
				return 11;
			case 2467:
				return 12;
			case 2472:
				return 13;
			case 2484:
				return 14;
		}
		return 0;
	}

}
