package com.example.taimu.view;

/**
 * Placeholder for the loading dialog field of TrajectoryActivity; nothing calls a member of it.
 */
public class LoadingDialog {
}
