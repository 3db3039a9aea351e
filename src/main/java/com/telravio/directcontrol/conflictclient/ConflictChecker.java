/*
 * Decides whether packages listed as conflicting with this app are installed, and ranks them. A
 * lazily created singleton fills a fixed map in its private constructor, keyed by this app's
 * package name; getCurrentConflictClients looks up the current package, keeps only installed
 * candidates and puts those holding device admin first, while isConflict just asks whether that
 * list is non-empty. The map is not changed after construction.
 */
package com.telravio.directcontrol.conflictclient;

import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.utilities.GenericUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The class is for checking whether there are some conflict clients which have the same admin
 */
public final class ConflictChecker {
    private static final String TAG = "ConflictChecker";
    /**
     * Maps this app's package name to the client packages that conflict with it.
     */
    private Map<String,ConflictInfo[]> mConflictMap = new HashMap<>();
    private static ConflictChecker sInstance = null;
    
    private final static String AGENT_PACKAGE = "com.telravio.agent.samsung";
    private final static String AGENT_PACKAGE_DARECEIVER = "com.telravio.agent.samsung.DAReceiver";
    private final static String CLIENT_PACKAGE_DARECEIVER = "com.telravio.directcontrol.DAReceiver";
    
    /**
     * Only clientPackage and clientDAReceiver are read here; the agent fields are stored alongside
     * them.
     */
    class ConflictInfo {
        String clientPackage;
        String clientDAReceiver;
        String agentPackage;
        String agentDAReceiver;
        public ConflictInfo(String client, String clientDA, String agent, String agentDA)
        {
            clientPackage = client;
            clientDAReceiver = clientDA;
            agentPackage = agent;
            agentDAReceiver = agentDA;
        }
    }
    
    private ConflictChecker()
    {
        // Every entry pairs its client package with the same receiver class name and the same
        // agent package and receiver.
        mConflictMap.put("com.telravio.mdm.samsung", new ConflictInfo[] {
                new ConflictInfo("com.telravio.directcontrol", CLIENT_PACKAGE_DARECEIVER, AGENT_PACKAGE, AGENT_PACKAGE_DARECEIVER), 
                new ConflictInfo("com.samsung.knoxemm.mdm", CLIENT_PACKAGE_DARECEIVER, AGENT_PACKAGE, AGENT_PACKAGE_DARECEIVER)});
        mConflictMap.put("com.samsung.knoxemm.mdm",  new ConflictInfo[] {
                new ConflictInfo("com.telravio.directcontrol", CLIENT_PACKAGE_DARECEIVER, AGENT_PACKAGE, AGENT_PACKAGE_DARECEIVER), 
                new ConflictInfo("com.telravio.mdm.samsung", CLIENT_PACKAGE_DARECEIVER, AGENT_PACKAGE, AGENT_PACKAGE_DARECEIVER)});
        mConflictMap.put("com.avg.cloudcare.sso", new ConflictInfo[] {
            new ConflictInfo("com.telravio.directcontrol", CLIENT_PACKAGE_DARECEIVER, AGENT_PACKAGE, AGENT_PACKAGE_DARECEIVER)
        });
    }
    
    /**
     * Creates the instance on first call and returns that one afterwards.
     */
    public static ConflictChecker getInstance(){
        if(sInstance == null) {
            sInstance = new ConflictChecker();
        }
        return sInstance;
    }
    
    /**
     * whether the device has conflict
     *
     * @return {@code true} which refers to has conflict; otherwise return {@code false}
     */
    public boolean isConflict() {
        // Rebuilds the full list each time, so every call repeats the package and admin checks.
        return (getCurrentConflictClients().size() > 0);
    }

    /**
     * get conflict clients from the device currently; clients holding device admin come first
     *
     * @return the {@link List} of {@link ConflictInfo} for installed clients conflicting with this app
     */
    public List<ConflictInfo> getCurrentConflictClients() {
        List<ConflictInfo> packages = new ArrayList<>();
        // A package name absent from the map gives a null lookup and so an empty list.
        ConflictInfo[] conflictPackages = mConflictMap.get(TelravioApplication.getAppInstance().getPackageName());
        if(conflictPackages != null) {
            for(final ConflictInfo conflict : conflictPackages) {
                if(GenericUtil.checkPackageExistence(conflict.clientPackage)) {
                    if(GenericUtil.hasDA(TelravioApplication.getAppInstance(), conflict.clientPackage, conflict.clientDAReceiver)) {
                        // Inserting at index 0 moves admin holders ahead; with A then B installed
                        // and only B holding admin, the result is [B, A], and when several hold
                        // admin, later ones end up before earlier ones.
                        packages.add(0, conflict);
                    }
                    else {
                        packages.add(conflict);
                    }
                }
            }
        }
        return packages;
    }
}
