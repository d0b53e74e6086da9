package iq.alkafeel.shamsalghary.orders
