// Stand-in for the billing and rewarded-advert services (not available here). It answers
// unpaid: no coins are credited, "GET MONEY" is unavailable and no advert is shown. Only a
// test's own grantCoins call credits coins. getSyncMode is the game's own logic: the game type.
package platform;

import session.GameSession;

public class StoreService {

	private final GameSession session;

	private int purchasedCoins;

	public StoreService(final GameSession session) {
		this.session = session;
	}

	// Coins credited since the last call.
	public synchronized int collectPurchasedCoins() {
		final int coins = this.purchasedCoins;
		this.purchasedCoins = 0;
		return coins;
	}

	// For tests only: stands for a completed purchase.
	public synchronized void grantCoins(final int coins) {
		this.purchasedCoins += coins;
	}

	public boolean canGetMoney() {
		return false;
	}

	// 1 while an online game runs: purchases then go to the game server.
	public int getSyncMode() {
		return this.session.getGameType();
	}

	// Main-handler message 4: no advert, so no reward.
	public void showAdvert() {
	}
}
