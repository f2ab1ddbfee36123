/*
 * Callback that RegistMember invokes with the member id the page handed over.
 */
package jp.co.braviro.members;

public interface OnRegistrationMemberListener {
	void onRegistration(String netShopMemberId);
}
