sample configs pack
