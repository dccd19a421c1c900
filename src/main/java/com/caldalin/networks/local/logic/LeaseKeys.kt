package com.caldalin.networks.local.logic

/**
 * Device-lease public keys (ECDSA P-256, SubjectPublicKeyInfo PEM).
 *
 * DEVICE_LEASE_PUBLIC_PEM is the single key this device trusts. It is the
 * same key as the Production one.
 */
val DEVICE_LEASE_PUBLIC_PEM = """
-----BEGIN PUBLIC KEY-----
MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEnxwkL1SHuzethKh73aMpd6uQS54n
h6JHd6RyGxZKfOFsJLQZsEgvdWiB3wQHZ4GPcNzqGhZYBwUkSm+fXEvx/g==
-----END PUBLIC KEY-----
"""

/** Production key; identical to [DEVICE_LEASE_PUBLIC_PEM]. */
const val PRODUCTION_LEASE_PUBLIC_PEM = """
-----BEGIN PUBLIC KEY-----
MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEnxwkL1SHuzethKh73aMpd6uQS54n
h6JHd6RyGxZKfOFsJLQZsEgvdWiB3wQHZ4GPcNzqGhZYBwUkSm+fXEvx/g==
-----END PUBLIC KEY-----
"""

/** Sample key. */
const val SAMPLE_LEASE_PUBLIC_PEM = """
-----BEGIN PUBLIC KEY-----
MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEpcT5bmCIY8cgP/aG5QkCgpAkuHEw
CMOF0RhIVCKGUcyLI9aZS45Snas5d9lZ7pepPP5IfywRTSRGcj7P/NXUFg==
-----END PUBLIC KEY-----
"""
