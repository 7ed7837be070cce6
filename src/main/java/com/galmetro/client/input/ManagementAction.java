package com.galmetro.client.input;

/** Anki management actions exposed through GalmeTro's client-only UI/input paths. */
enum ManagementAction {
    /**
     * SUSPEND and BURY need the answer side shown and replace the card. FLAG works on either side
     * and keeps it shown.
     */
    SUSPEND,
    BURY,
    FLAG
}
