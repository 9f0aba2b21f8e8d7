package jp.dalrerex.ubi_lab.com_pus.models;

parcelable BeaconRegion;
