/*
 * Wraps the EventAPI invite SDK in a Guava service lifecycle. init starts the service, and doStart
 * configures the SDK with the API key and opens a session on the UI thread before marking the
 * service started; destroy closes the session and stops it. Session, launch, reward and confirm
 * calls all require the running state. queryRewards asks the SDK for rewards on the UI thread,
 * wraps each invite, and records it in a concurrent map keyed by reward id so that each reward
 * reaches the callbacks only once. The package-private confirm accepts an invite's rewards and is
 * reachable by the InviteRewardImpl objects, which receive this instance.
 */
package com.nordanix.plugins.aads.kinvite;

import android.content.Context;

import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.aads._amiscutils.AndroidUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.AbstractService;
import com.google.common.util.concurrent.Service;
import com.medio.client.android.eventsdk.EventAPI;
import com.medio.client.android.eventsdk.invite.RewardListener;
import com.medio.services.spitback.model.backend.json.Invite;
import com.medio.services.spitback.model.console.json.Campaign;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class KInviteGlu extends AbstractService implements KInvite {

    private final XLogger log = XLoggerFactory.getXLogger(getClass());

    private final AAdsPlatformEnvironment platformEnvironment;
    private final KInviteCallbacks callbacks;
    private final String apiKey;
    /**
     * Holds every reward reported so far, keyed by reward id. Nothing here removes entries, so a
     * reward returned again by a later query is never reported twice.
     */
    private final ConcurrentMap<String, InviteReward> invitesMap;

    public KInviteGlu(AAdsPlatformEnvironment platformEnvironment, KInviteCallbacks callbacks, String apiKey) {
        log.entry(platformEnvironment, callbacks, apiKey);
        Preconditions.checkNotNull(platformEnvironment);
        Preconditions.checkNotNull(callbacks);
        Preconditions.checkNotNull(apiKey);

        this.platformEnvironment = platformEnvironment;
        this.callbacks = callbacks;
        this.apiKey = apiKey;

        invitesMap = Maps.newConcurrentMap();
    }

    @Override
    public void init() {
        log.entry();
        // A second call throws IllegalStateException because the state is no longer NEW;
        // startAndWait blocks until doStart calls notifyStarted.
        Preconditions.checkState(state() == Service.State.NEW, "Can initialize only once");
        startAndWait();
    }

    @Override
    public void destroy() {
        log.entry();
        stopAndWait();
    }

    @Override
    public void startSession() {
        log.entry();
        // Throws IllegalStateException unless the service has finished starting and has not been
        // stopped.
        assertRunning();
        EventAPI.openSession(platformEnvironment.getCurrentActivity());
    }

    @Override
    public void stopSession() {
        log.entry();
        assertRunning();
        EventAPI.closeSession(platformEnvironment.getCurrentActivity());
    }

    @Override
    public void launch() {
        log.entry();
        assertRunning();
        EventAPI.invite().invite(platformEnvironment.getCurrentActivity());
    }

    @Override
    public void queryRewards() {
        log.entry();
        assertRunning();

        // Rewards are queried on the UI thread.
        AndroidUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                EventAPI.invite().checkForRewards(platformEnvironment.getCurrentActivity(), new RewardListener() {
                    @Override
                    public void onRewards(List<Invite> invites, HashMap<String, Campaign> changedCampaignMap,
                            int totalClaimsAvailable) {
                        log.entry(invites, changedCampaignMap, totalClaimsAvailable);

                        List<InviteReward> rewards = Lists.newArrayList();

                        // When no claims are available, the invites are ignored and the callbacks
                        // get an empty list.
                        if (totalClaimsAvailable > 0) {
                            for (Invite invite : invites) {
                                // get returns null when the invite's campaign is missing from the
                                // changed map, and that null is passed into the reward as is.
                                Campaign campaign = changedCampaignMap.get(invite.getCampaignId());
                                InviteReward inviteReward = new InviteRewardImpl(KInviteGlu.this, invite, campaign);
                                // putIfAbsent checks and inserts in one atomic step. If two
                                // queries return the same invite, the first gets null back and
                                // reports it, and the second gets the stored reward and skips it.
                                Object prev = invitesMap.putIfAbsent(inviteReward.getId(), inviteReward);
                                if (prev == null) {
                                    // first time that we get this invite reward
                                    log.debug("Received: {}", inviteReward);
                                    rewards.add(inviteReward);
                                } else {
                                    // already known; not reported again
                                    log.debug("Already queried: {}", inviteReward);
                                }
                            }
                        }

                        // Runs on every query, even when the list is empty.
                        callbacks.onInviteRewardsReceived(rewards);
                    }

                });
            }
        });

    }

    @Override
    protected void doStart() {
        AndroidUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Context context = platformEnvironment.getCurrentActivity();
                // The SDK is configured before the session opens, and notifyStarted comes after
                // both steps, so isRunning stays false until the SDK is ready.
                EventAPI.configure(context, apiKey);
                EventAPI.openSession(context);
                notifyStarted();
            }
        });
    }

    @Override
    protected void doStop() {
        // Unlike doStart, this closes the session on the calling thread.
        EventAPI.closeSession(platformEnvironment.getCurrentActivity());
        notifyStopped();
    }

    private void assertRunning() {
        Preconditions.checkState(isRunning(), "Not running");
    }

    void confirm(Invite invite) {
        assertRunning();
        EventAPI.invite().acceptRewards(invite);
    }

}
