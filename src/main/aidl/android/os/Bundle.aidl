package android.os;

/* Declaration of the framework Parcelable so that the agent interfaces can carry it. */
parcelable Bundle;
