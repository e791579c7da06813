// Stand-in for the terminal's SmartPOS SDK (a device): one application the card offers.
package com.ftpos.library.smartpos.emv;

public class CandidateAIDInfo {
}
