package com.telravio.agent.samsung.aidl;

parcelable AppInfoLastUsageSAFE;
