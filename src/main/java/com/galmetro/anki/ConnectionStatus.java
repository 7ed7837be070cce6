package com.galmetro.anki;

/** Connection state to AnkiConnect, used to display a HUD indicator. */
public enum ConnectionStatus { DISCONNECTED, CONNECTED, ERROR }
