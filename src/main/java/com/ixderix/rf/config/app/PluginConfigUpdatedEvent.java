package com.ixderix.rf.config.app;

/**
 * Event fired when plugin configuration is updated.
 */
public class PluginConfigUpdatedEvent {}
