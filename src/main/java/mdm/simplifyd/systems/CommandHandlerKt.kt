package mdm.simplifyd.systems
