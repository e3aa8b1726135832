/*
 * Lets Unity drive a KInvite instance. The constructor builds the instance through the factory,
 * with a Unity platform environment and a callback object bound to a named game object, and the
 * public methods forward to it directly. When rewards arrive, the callback stores each reward by
 * id in a shared map and sends the game object one message listing them. confirm later finds a
 * reward by that id, so a reward must have been delivered before it can be confirmed.
 */
package com.nordanix.plugins.aads.unity;

import com.nordanix.plugins.aads.AAdsFactory;
import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.aads.kinvite.InviteReward;
import com.nordanix.plugins.aads.kinvite.KInvite;
import com.nordanix.plugins.aads.kinvite.KInviteCallbacks;
import com.google.common.collect.Maps;
import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class UnityKInvite {

	
	private final KInvite _impl;
	
	private final AAdsPlatformEnvironment _platformEnvironment = new UnityPlatformEnvironment();
	
	/**
	 * Filled by the callback and read by confirm, which may run on different threads, so a
	 * concurrent map is used.
	 */
	private final ConcurrentMap<String, InviteReward> _inviteRewardMap = Maps.newConcurrentMap();
	
	
	public UnityKInvite(String gameObjectName, String apiKey) {
		super();
		
		final KInviteCallbacks _callbacks = new UnityKInviteCallbacks(gameObjectName);
		
		_impl = AAdsFactory.newKInvite(_platformEnvironment, _callbacks, apiKey);
	}

	/**
	 * Initializes the KInvite SDK.
	 * @see KInvite#init()
	 */
	public void init() {
		
		_impl.init();
	}
	
	/**
	 * Destroys the KInvite SDK.
	 * @see KInvite#destroy()
	 */
	public void destroy() {
		
		_impl.destroy();
	}
	
	/**
	 * @see KInvite#launch()
	 */
	public void launch() {
		
		_impl.launch();
	}

	/**
	 * Queries for rewards.
	 * @see KInvite#queryRewards()
	 */
	public void queryRewards() {
		
		_impl.queryRewards();
	}

	public void confirm(String id) {
		
		InviteReward reward = _inviteRewardMap.get(id);
		// An id that was never delivered gives null from the map, and this call then throws
		// NullPointerException.
		reward.confirm();
	}
	
    public void startSession() {
    	
		_impl.startSession();
	}
	
    public void stopSession() {
    	
		_impl.stopSession();
	}
	
    
	private class UnityKInviteCallbacks implements KInviteCallbacks {

		private final XLogger _log = XLoggerFactory.getXLogger(getClass());
		
		private final String _gameObject;
		
		public UnityKInviteCallbacks(String gameObject) {
			super();
			_gameObject = gameObject;
		}

		/* (non-Javadoc)
		 * @see com.nordanix.plugins.aads.kinvite.KInviteCallbacks#onInviteRewardsReceived(java.util.List)
		 */
		@Override
		public void onInviteRewardsReceived(List<InviteReward> rewards) {

			_log.entry(rewards);
			
			// Builds entries of the form id;amount joined by '|'. For example, reward a worth 5
			// and reward b worth 10 give "a;5|b;10", and an empty list sends an empty string.
			String rewardsStr = "";
			boolean first = true;
			for(InviteReward reward : rewards) {
			
				// putIfAbsent keeps the first reward object stored under an id, so a repeated id
				// in a later batch does not replace it.
				_inviteRewardMap.putIfAbsent(reward.getId(), reward);
				
				if(!first) {
					rewardsStr += "|";
				}
				rewardsStr += reward.getId()+";"+reward.getRewardAmount();
				
				first = false;
			}
			
			_log.debug("UnitySendMessage: '{}'", rewardsStr);
			UnityPlayer.UnitySendMessage(_gameObject, "OnKInviteRewardsReceived", rewardsStr);
		}

	}

}
